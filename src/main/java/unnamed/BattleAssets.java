package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleAssets {

	public boolean autoBattle = false;
	public boolean autoPlay = false;
	/**
	 * This is evaluated at construction, so GameData.textFont must already be set.
	 */
	private int rowHeight = dream.GameData.textFont.getHeight() + 4;
	private EventScript effectLayer;
	public int battleState;

	private boolean active = true;
	public ObjectList actors;
	private ObjectList enemyList;
	private ObjectList actorList;
	public static ObjectList activeSprites;
	private static ObjectList afterMessages;

	private Image background;
	private static Image buffImage;
	public static Image backgroundImage;
	public static Image shadowImage;
	private static Image barImage;
	private Image iconSheet;
	private static short[][] cursorFrames = {
			{ 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 },
			{ 30, 0, 15, 15 }, { 15, 0, 15, 15 } };
	private int selectedIndex = -1;
	private boolean gridReveal;
	private Image background2;
	private Image highlightImage;
	private TileMap attackAnim;
	private TileMap heroAnim;
	private TileMap deathAnim;
	public boolean canRevive;
	private static short[][] barRects = { { 1, 1, 75, 21 },
			{ 3, 23, 73, 25 } };
	private static short[][] uiSpriteRects = {
			{ 0, 0, 83, 94 },
			{ 0, 94, 75, 58 },
			{ 84, 16, 42, 71 },
			{ 165, 0, 38, 37 },
			{ 165, 37, 38, 37 },
			{ 165, 74, 38, 37 },
			{ 165, 111, 38, 37 },
			{ 127, 76, 38, 37 },
			{ 109, 113, 56, 21 },
			{ 126, 55, 38, 21 },
			{ 126, 34, 37, 21 },
			{ 109, 134, 56, 21 },
			{ 75, 104, 17, 17 },
			{ 126, 0, 17, 17 },
			{ 75, 138, 17, 17 },
			{ 75, 121, 17, 17 },
			{ 126, 17, 17, 17 },
			{ 92, 104, 17, 17 },
			{ 143, 0, 17, 17 },
			{ 92, 138, 17, 17 },
			{ 92, 121, 17, 17 },
			{ 143, 17, 17, 17 },
			{ 83, 0, 27, 16 },
			{ 84, 88, 27, 16 },
			{ 113, 98, 8, 7 }};
	
	private Image fightMenuImage;
	private Image menuImage;
	private Image overlayImage;
	private static final short[][] faceRegions = {
			{ 0, 0, 41, 34 },
			{ 0, 67, 41, 33 },
			{ 0, 100, 41, 34 },
			{ 0, 34, 41, 33 } };

	private Animator actionDispatcher;
	private int bottomY = 118;
	public static Image digitImage; // ui_num.png
	private ObjectList effectList;
	private TileMap resultEffect;
	private TileMap effectSprite;
	private TileMap skillAnimFive;
	private TileMap estateEffect;
	private TileMap skillFxAnim;
	private Animator breakAnim;
	private Enemy battleData;
	private short[] bannerRect;
	private String currentText;
	private String bannerText;
	private boolean eventPending;
	private boolean hasSelection;
	public static long battleTime;
	private boolean hasPendingEvent = false;
	private int commandIndex;
	public int pendingCount;
	private ObjectList dropItems;
	private String[] nameList;
	public static int bgColor = 5982238;
	public static int[] colorPalette = { 0, -5538469, 0, -1, 0, 16777215 };
	/**
	 * bgColor is declared above, so its value is copied into this array when the class is
	 * initialized.
	 */
	public static int[] colorPalette2 = { 0, bgColor, 0, bgColor, 0, 16777215 };

	/**
	 * bottomY is declared above this field, so it is already 118 here. With 118, (118 + 286 >> 1)
	 * - 10 is 192. Moving bottomY below these arrays would compute them with 0.
	 */
	private int[][] menuLayoutA = {
			{ 195, (bottomY + 286 >> 1) - 10 },
			{ 195, bottomY + (286 - bottomY) / 3 - 13, 210,
					bottomY + (286 - bottomY) * 3 / 4 - 10 },
			{ 195, bottomY + (286 - bottomY) / 4 - 17, 210,
					(bottomY + 286 >> 1) - 7, 195,
					bottomY + (286 - bottomY) * 7 / 8 - 15 }, };

	private final int[][] menuLayoutB = {
			{ 53, (bottomY + 286 >> 1) + 10 },
			{ 52, bottomY + (286 - bottomY) / 3 + 13, 58,
					bottomY + (286 - bottomY) * 3 / 4 + 13 },
			{ 58, bottomY + (286 - bottomY) / 4 + 13, 40,
					(bottomY + 286 >> 1) + 10, 58,
					bottomY + (286 - bottomY) * 7 / 8 + 5 },
			{ 60, bottomY + (286 - bottomY) / 4 + 13, 32, bottomY + 286 >> 1, 60,
					(bottomY + 286 >> 1) + 20, 35,
					bottomY + (286 - bottomY) * 7 / 8 + 5 },
			{ 32, bottomY + (286 - bottomY) / 4 + 13, 64,
					(bottomY + 286 >> 1) - 4, 54, (bottomY + 286 >> 1) + 24,
					35, bottomY + (286 - bottomY) * 7 / 8 + 5 }, };

	public dream.GameData game;

	public static boolean exiting;
	public static boolean debugMode;
	private int stage = 2;
	private int pendingCount2 = 0;
	public static boolean battleOver;
	private boolean introDone;
	private int delay;
	private int counter;
	private boolean animating;
	private static int[] damageTable;
	private static int bufferHeight;
	private boolean fadeEnabled = false;
	private boolean selectionLocked = false;
	private static int alphaLevel = 191;
	private static int fillColor = 16777215;
	private static int activeColor;
	private int counter2;
	private int fightPhase;
	private int cursorMode = 5;
	private boolean isHovered = false;
	private boolean allowInput = true;
	private boolean finished;
	public static int anchorOffset = 15;
	private int animTimer;
	private boolean isBlanked;
	private int[] knockbackOffsets = { -40, -20, 0, 20, 40, 40, 40 };
	private int delay2 = 4;
	private int[] layout = { 0, 240, 160, -12, 2, 360, 140, -12, 2, 380, 220,
			-12, 2, 460, 170, -12, 1, 410, 130, -10, 1, 390, 170, -10, 1, 460,
			210, -10, 3, 490, 150, -8, 3, 460, 180, -9 };

	private int frameIndex = 0;
	private int animationFrame = 2;
	private int[] shakeOffsets = { 210, 210, 210, 100, 60, 60, 60, 60, 60, 60,
			60, 60, 60, 140, 210, 210, 210, 210, 210, 210 };

	public BattleAssets(dream.GameData game) {
		short[] outlinePoints = { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167 };
		this.game = game;
	}

	public final void setupBattle(Image background, ObjectList heroSource,
			ObjectList enemySource) {
		this.actorList = new ObjectList();
		activeSprites = new ObjectList();
		afterMessages = new ObjectList();
		this.dropItems = new ObjectList();
		this.pendingCount = 0;
		this.effectLayer = dream.GameData.emptyScript;
		ObjectList heroes = heroSource;
		BattleAssets self1 = this;
		self1.actors = new ObjectList();
		int i = 0;
		while (i < heroes.size()) {
			Hero hero = new Hero(((Hero2) heroes.get(i)).skillSlots.size(),
					(Hero2) heroes.get(i));
			hero.isControllable = true;
			// The hero's own slotIndex is kept in moveDirY before it is overwritten. Heroes take
			// slots 1 to 3 and enemies start at slot 4.
			hero.moveDirY = (byte) hero.playerData.slotIndex;
			if (hero.playerData.jobType == 2) {
				// This makes drawActor use cursorFrames[1] for this job.
				hero.recoveryFrames = 2;
			}

			hero.playerData.slotIndex = i + 1;
			self1.actors.add(hero);

			i++;
		}
		effectList = new ObjectList();
		ObjectList enemies = enemySource;
		BattleAssets self2 = this;
		self2.enemyList = new ObjectList();
		i = 0;
		while (i < enemies.size()) {
			final BattleActor actor = new BattleActor(
					((Enemy) enemies.get(i)).abilities.size(),
					(Enemy) enemies.get(i), self2);
			actor.isFlying = ((Enemy) enemies.get(i)).isFlying;
			actor.isControllable = false;
			actor.moveDirY = (byte) actor.stats.slotIndex;
			actor.stats.slotIndex = (4 + i);
			actor.setState(0);
			actor.setTargetX(GameUtil.randomInt(0, actor.pickIndex(actor
					.currentAction())));
			self2.enemyList.add(actor);
			i++;
		}
		this.background = background;

		addActors(actors);
		addActors(enemyList);
		BattleAssets self3 = this;
		int heroCount = self3.actors.size();
		if (self3.actors.size() != 0) {
			i = 0;
			while (i < heroCount) {
				Hero hero =(Hero) self3.actors.get(i);
				// The row is chosen by hero count, so only 1 to 3 heroes have positions. The x of
				// hero i is at 2i and its y at 2i+1.
				hero.posX = self3.menuLayoutA[heroCount - 1][(i << 1)];
				hero.posY = self3.menuLayoutA[heroCount - 1][(i << 1) + 1];
				hero.offsetX = (hero.posX );
				hero.offsetY = (hero.posY );
				i++;
			}
		}
		BattleAssets self4 = this;
		int rowChoice = 0;
		int enemyCount;
		// Four enemies use row 3 or 4, picked at random. Fewer enemies use row enemyCount - 1, so
		// the layout holds at most 4 enemies.
		if ((enemyCount = self4.enemyList.size()) == 4) {
			rowChoice = GameUtil.randomInt(3, 4);
		}

		i = 0;
		while (i < enemyCount) {
			BattleActor actor = (BattleActor) self4.enemyList.get(i);
			if (enemyCount == 4) {
				actor.posX = self4.menuLayoutB[rowChoice][(i << 1)];
				// Every enemy is placed 20 pixels above its layout point.
				actor.posY = (self4.menuLayoutB[rowChoice][(i << 1) + 1] - 20);
			} else {
				actor.posX = (self4.menuLayoutB[enemyCount - 1][i << 1]);
				actor.posY = (self4.menuLayoutB[enemyCount - 1][(i << 1) + 1] - 20);
			}

			actor.offsetX = (actor.posX);
			actor.offsetY = (actor.posY);

			i++;
		}

		this.resultEffect = (new TileMap("/hero/xiaoguo_002.j10"));

		this.estateEffect = (new TileMap("/hero/efe_Estate.j10"));

		digitImage = GameUtil.loadImage("/ui_num.png");
		this.skillAnimFive = (new TileMap("/hero/jineng05.j10"));

		this.skillFxAnim = new TileMap("/hero/skill_effect.j10");

		new TileMap("/hero/xiaoguo_002.j10");

		this.breakAnim = new Animator(
				new TileMap("/UI/ui_break.j10"));

		this.breakAnim.setMode((byte) 0);

		backgroundImage = GameUtil.loadImage("/estate.png");
		shadowImage = GameUtil.loadImage("/shadow.png");
		buffImage = GameUtil.loadImage("/UI/fight_buff.png");

		this.iconSheet = GameUtil.loadImage("/UI/ui_battleonly.png");

		barImage = GameUtil.loadImage("/UI/ui_tp_battleonly.png");
		dream.GameData.numberImage = GameUtil.loadImage("/UI/ui_numbers.png");
		this.fightMenuImage = GameUtil.loadImage("/UI/fightMenu.png");
		this.actionDispatcher = new Animator(new TileMap(
				"/face/faceFight.j10"));
		
		// The face sequence is faceId minus 1001, so faceId 1001 picks sequence 0. This needs at
		// least one hero.
		this.actionDispatcher.setSequence(((Hero)actors.get(actors.scratch)).jobInfo.faceId - 1001, (byte)0);
		dream.GameData.uiPanel = new Animator(new TileMap(
				"/UI/ui.j10"));

		// autoBattle is false after construction, so it must be set before setupBattle to get the
		// gray menu.
		if (this.autoBattle) {
			PngImage png;
			(png = new PngImage()).loadResource("/UI/fightMenu.png");
			png.toGrayscale(2);
			this.menuImage = png.toImage();
			this.overlayImage = GameUtil.loadImage("/UI/menuShopGray.png");
		} else {
			dream.GameData.mapOnlyImage = GameUtil
					.loadImage("/UI/ui_maponly.png");
		}
		battleState = 0;
		battleTime = 0L;
		exiting = false;
		debugMode = false;
		this.nameList = new String[4];
		i = 0;
		while (i < this.enemyList.size()) {
			// nameList holds 4 names, so enemies past the fourth are not named.
			if (i < this.nameList.length) {
				this.nameList[i] = ((BattleActor) this.enemyList.get(i)).stats.name;
			}
			i++;
		}

		exiting = false;
		this.active = true;
		// Rewards and drops are only computed outside autoBattle. Otherwise pendingCount stays at
		// the 0 set at the start.
		if (this.autoBattle != true) {
			BattleAssets self5 = this;
			i = 0;
			int minLevel = 0;
			int enemyTotal = 0;
			// minLevel starts from the first hero and keeps the lowest level. It stays 0 if there
			// are no heroes.
			while (i < self5.actors.size()) {
				if (i == 0) {
					minLevel = ((Hero) self5.actors.get(i)).playerData.level;
				} else if (minLevel > ((Hero) self5.actors.get(i)).playerData.level) {
					minLevel = ((Hero) self5.actors.get(i)).playerData.level;
				}
				i++;
			}
			self5.pendingCount = 0;
			i = 0;
			while (i < self5.enemyList.size()) {
				BattleActor actor = (BattleActor) self5
						.enemyList.get(i);
				enemyTotal += actor.stats.level;
				int expNeeded = actor.stats.getExpNeeded();
				self5.pendingCount	+= expNeeded; 
				i++;
			}
			int average;
			if (self5.enemyList.size() > 0) {
				// The average is truncated, and it is 0 when there are no enemies, which avoids
				// dividing by zero.
				average = enemyTotal / self5.enemyList.size();
			} else {
				average = 0;
			}
			i = 0;
			while (i < self5.enemyList.size()) {
				// Drops depend on the same level gap. Drops with an id already collected are
				// summed into one entry rather than listed twice.
				ObjectList skills = ((BattleActor) self5.enemyList.get(i)).stats.getSkill(
						(minLevel - average));
				BattleAssets self6 = self5;
				if (skills.size() != 0) {
					int s = 0;
					while (s < skills.size()) {
						int id = ((int[]) skills.get(s))[0];
						int amount = ((int[]) skills.get(s))[1];
						int found = 0;
						int k = 0;
						// merge with an existing drop of the same id
						while (k < self6.dropItems.size()) {
							if (((int[]) self6.dropItems.get(k))[0] == id) {
								int[] item = (int[]) self6.dropItems.get(k);
								item[1] += amount;
								found = 1;
								break;
							}
							k++;
						}
						if (found == 0) {
							// The array from the skill list is stored itself, so a later merge
							// with the same id adds into that same array.
							self6.dropItems.add(skills.get(s));
						}
						s++;
					}
				}
				i++;
			}
			// Rewards scale with how far the weakest hero's level is above the average enemy
			// level. More than 10 levels above gives nothing; more than 5 keeps a tenth. For
			// example minLevel 18 and average 10 give a gap of 8, so 300 becomes 30.
			if ((minLevel - average) > 10) {
				self5.pendingCount = 0;
			} else if ((minLevel - average) > 5) {
				self5.pendingCount /= 10;
			}
		}
		battleState = 0;
		battleTime = 0L;
		battleOver = false;
	}

	public static void drawSelectIcon(Graphics graphics, int x, int y) {
		// The clip is reset to the full 240 by 320 screen, so an earlier clip cannot cut off the
		// icon.
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 119, 0, 16, 16);
	}

	public static void drawArrowIcon(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 21, 0, 20, 14);
	}

	public static void drawPointerIcon(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 0, 0, 21, 14);
	}

	/**
	 * Markers sit 8 pixels toward the hero or enemy side. Flying actors are drawn barHeight
	 * higher. With statusShown false, recoveryFrames 7 draws nothing, and other values index
	 * cursorFrames, so they must be 1 to 5.
	 */
	public static void drawActor(Graphics graphics, Combatant actor) {
		if (actor.recoveryFrames == 7 && actor.statusShown != true) {
			return;
		}
		int offset = actor.isFlying ? anchorOffset : 0;
		int height = actor.heightOf(0);
		if (actor.statusShown == true) {
			GameUtil.drawImageRegion(
					graphics,
					backgroundImage,
					10 + actor.posX
							+ ((actor.isControllable ? -1 : 1) << 3),
					actor.posY - offset - height - 5, 0, 0, 15, 15);
		} else {
			GameUtil.drawImageRegion(
					graphics,
					backgroundImage,
					actor.posX + ((actor.isControllable ? -1 : 1) << 3),
					actor.posY - offset - height - 5,
					cursorFrames[actor.recoveryFrames - 1]);
		}
	}

	/**
	 * max must not be 0. The fill spans width - 4 pixels inside a 2 pixel border. For example
	 * width 54, value 30 and max 100 fill 30*50/100 = 15 pixels.
	 */
	private static void drawGauge(Graphics graphics, int x, int y, int width, int value, int max,
			boolean primary, boolean unusedFlag) {
		graphics.setClip(x, y, width, 6);
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y, width - 2, 6);
		graphics.drawLine(x, y + 1, x, y + 4);
		graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 4);
		graphics.setColor(8010796);
		graphics.fillRect(x + 2, y + 1, width - 4, 4);
		graphics.drawLine(x + 1, y + 2, x + 1, y + 3);
		graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + 3);
		graphics.setColor(10836281);
		graphics.fillRect(x + 2, y + 2, width - 4, 2);
		// filled part scaled to value / max
		GameUtil.drawGradientBar(graphics, primary ? dream.Palette.primaryStart : dream.Palette.secondaryStart,
				primary ? dream.Palette.primaryEnd : dream.Palette.secondaryEnd, x + 2, y + 2, width - 4,
				value * (width - 4) / max, 1, true, false);
	}

	/**
	 * Corner pieces are placed from fixed extents of 150 by 170, not from width and height. The
	 * only caller here passes that size.
	 */
	private static void drawDialogFrame(Graphics graphics, int x, int y, int width, int height) {
		GameUtil.fillPanel(graphics, x, y, width, height, 16711664);
		dream.GameData.drawFrame(graphics, x, y, width, height);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 10, y + 10, dream.GameData.uiRects[26]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 150 - dream.GameData.uiRects[27][2] - 10,
				y + 10, dream.GameData.uiRects[27]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 10,
				y + 170 - dream.GameData.uiRects[28][3] - 10, dream.GameData.uiRects[28]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 150 - dream.GameData.uiRects[29][2] - 10,
				y + 170 - dream.GameData.uiRects[29][3] - 10, dream.GameData.uiRects[29]);
	}

	private void drawTextDialog(ObjectList lines, Graphics graphics, int index) {
		drawDialogFrame(graphics, 45, 75, 150, 170);
		dream.GameData.drawTitle(graphics, index, 120 - dream.GameData.titleRects[2][2] / 2, 85, false);
		int textY = 75 + (dream.GameData.titleRects[0][3] + 12);
		game.drawTextList(graphics, lines, index, 120, textY, 70, 0, 320);
		dream.GameData.drawSoftKey(graphics, 55, 225, 3);
		dream.GameData.drawSoftKey(graphics, 195 - dream.GameData.uiRects[38][2] - 10, 225, 2);
	}

	// percent of value
	public static int percentOf(int value, int percent) {
		// Multiplying by 100 and dividing by 10000 gives value * percent / 100, truncated. For
		// example 250 and 40 give 250*40*100 = 1000000, then / 10000 = 100. The product value *
		// percent * 100 must fit in an int.
		return value * percent * 100 / 10000;
	}

	/**
	 * defeatShown ensures each actor gets only one fall effect. The effect rises with speedY -12.
	 */
	private void addFallEffect(Combatant actor) {
		if (actor.defeatShown) {
			return;
		}
		actor.defeatShown = true;
		Npc effect;
		(effect = new Npc(null, actor.offsetX, actor.offsetY + 1, (byte) 0)).effectType = -18;
		effect.slot = 2;
		effect.bounces = false;
		if (actor.isControllable) {
			effect.posX -= 10;
		}
		effect.riseHeight = actor.heightOf(0);
		effect.speedX = 0;
		effect.speedY = -12;
		effectList.add(effect);
		actorList.add(effect);
	}

	/**
	 * Returns the effect's index in effectList. Every effect is added to both effectList and
	 * actorList. Type -20 has no sprite, so mode, sequence and targetIndex are left unset. Kind
	 * -200 also copies slot into value.
	 */
	private int addEffect(TileMap sprite, int startX, int startY, int targetX, int targetY,
			boolean fixedOrigin, boolean flipped, int mode, int sequence, int shiftX, int shiftY,
			int reserved, int startDelay, int kind, int effectType, int slot) {
		// this effect type has no sprite of its own
		if (effectType == -20) {
			Npc effect;
			(effect = new Npc(targetX, targetY)).fixedOrigin = fixedOrigin;
			effect.enabled = true;
			effect.visible = true;
			effect.flipped = flipped;
			effect.effectType = effectType;
			effect.sequence = sequence;
			effect.startDelay = startDelay;
			effect.slot = slot;
			effect.shiftX = shiftX;
			effect.shiftY = shiftY;
			effect.tick = 0;
			effect.kind = kind;
			if (fixedOrigin) {
				effect.posX = startX;
				effect.posY = startY;
			}
			effectList.add(effect);
			actorList.add(effect);
			return effectList.indexOf(effect);
		}
		Npc effect;
		(effect = new Npc(sprite, targetX, targetY, (byte) 0)).fixedOrigin = fixedOrigin;
		effect.enabled = true;
		effect.visible = true;
		effect.flipped = flipped;
		effect.effectType = effectType;
		effect.setMode((byte) mode);
		effect.setSequence(sequence, (byte) mode);
		effect.startDelay = startDelay;
		effect.slot = slot;
		effect.shiftX = shiftX;
		effect.shiftY = shiftY;
		effect.tick = 0;
		effect.kind = kind;
		if (fixedOrigin) {
			effect.posX = startX;
			effect.posY = startY;
		}
		if (kind == -200) {
			effect.value = slot;
		}
		effect.targetIndex = -1;
		effectList.add(effect);
		actorList.add(effect);
		return effectList.indexOf(effect);
	}

	/**
	 * This only acts when knockback equals height. It pushes the actor 10 pixels back toward its
	 * own side.
	 */
	private void animateActor(Combatant actor, int height) {
		if (actor.knockback != height) {
			return;
		}
		if (actor.isControllable) {
			actor.posX -= 10;
		} else {
			actor.posX += 10;
		}

		TileMap sprite = this.skillFxAnim;
		int posX = actor.posX;
		int top = actor.posY - actor.heightOf(actor.currentAction()) / 2;
		int offset = actor.isFlying ? anchorOffset : 0;
		int code = -100;
		int padding = 0;
		int mode = 2;
		int bodyY = top - offset;
		int bodyX = posX;
		Combatant target = actor;
		TileMap effectSpriteAlias = sprite;
		BattleAssets self = this;
		// target.velocityX is passed as the effect type, so a value of -20 takes the sprite-less
		// path.
		self.addEffect(effectSpriteAlias, bodyX, bodyY, target.posX, target.posY + 1, true, false, 2, 0,
				0, 0, 0, 0, -100,target.velocityX, 0);

		// Without isInvincible the message comes from scriptTable; with it, from effectLayer.
		if (!actor.isInvincible) {
			int hitY = actor.hitBoxY;
			BattleAssets self2 = this;
			showMessage(false, dream.GameData.scriptTable.getTextValue(hitY), 16777215, 16777215);
			return;
		} else {
			showMessage( false, effectLayer.getName(actor.hitBoxY), 16777215, 16777215);
		}
	}
	 

	/**
	 * isVisible marks the bonus as already paid, so each defeated actor pays out only once.
	 */
	private void distributeBonus(BattleActor actor) {
		if (actor.isVisible) {
			return;
		}
		actor.isVisible = true;
		int bonus = 0;
		int totalExp = 0;
		int i = 0;
		while (i < actors.size()) {
			Hero hero = (Hero) actors.get(i);
			totalExp += hero.playerData.level;
			i++;
		}
		i = 0;
		while (i < actors.size()) {
			Hero2 hero = ((Hero) actors.get(i)).playerData;
			if (totalExp != 0) {
				// Each hero gets getIndex() split over the party. bonus is only recomputed when
				// totalExp is nonzero; otherwise the previous hero's value carries over.
				bonus = actor.stats.getIndex() / actors.size();
			}
			if ((hero.level - actor.stats.level) > 10) {
				bonus = 0;
			} else if ((hero.level - actor.stats.level) > 5) {
				bonus /= 2;
			}

			// The bonus is raised to at least 1, so even a gap over 10 still pays 1. For example
			// 90 over 3 heroes gives 30, a gap of 7 halves it to 15, and isActive doubles it to
			// 30.
			if (bonus <= 0) {
				bonus = 1;
			}

			if (actor.isActive) {
				bonus += bonus;
			}
			Hero player = (Hero) this.actors.get(i);
			player.spawnDelay += bonus;
			// A job at level 20 without flag 6 does not accumulate.
			if (player.jobInfo.level == 20 && !dream.GameData.hasFlag(6)) {
				player.spawnDelay = 0;
			}
			i++;
		}

		// isActive is cleared after paying, so the doubling applies only once.
		actor.isActive = false;
	}

	private static byte[] jitterOffsets = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4,
			-4, 4, -4, 4 };

	static {
		byte[] shakeSteps = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4 };
	}

	private boolean shakeActive;
	private static int battleRound;
	private static boolean autoBattle2;
	private static int cursorMax;
	private static int attackIndex;
	private static boolean cleared;
	public static int offsetY;
	public static int offsetX;
	private static int viewX;
	private static int viewY;
	private static int dragCount;

	/**
	 * Amounts of 0 or less show nothing. Row 0 bounces sideways at a random speed. Other rows rise
	 * straight, each 14 pixels higher than the last.
	 */
	private void showDamage(Combatant actor, boolean toLeft, int amount, int row) {
		if (amount > 0) {
			Npc effect;
			(effect = new Npc(null, actor.posX, 287, (byte) 0)).amount = amount;
			effect.bounces = row == 0;
			effect.posY = actor.posY + 1 - row * 14;
			effect.fixedOrigin = true;
			effect.riseHeight = actor.heightOf(0) / 2;
			if (effect.bounces) {
				effect.speedX = (toLeft ? -1 : 1) * GameUtil.randomInt(3, 5);
				effect.speedY = -1 * GameUtil.randomInt(5, 8);
			} else {
				effect.speedX = 0;
				effect.speedY = -12;
			}
			effect.effectType = -14;
			effect.slot = row;
			effect.knockback = 0;
			effectList.add(effect);
			actorList.add(effect);
		}
	}

	/**
	 * Target and shown values are set equal, so the meter jumps to the value.
	 */
	private static void setMeterValue(Combatant actor, int value) {
		actor.meterTarget = value;
		actor.meterShown = actor.meterTarget;
	}

}
