package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleAssets {

	public boolean autoBattle = false;
	public boolean autoPlay = false;
	/**
	 * This is evaluated at construction, so GameData.font must already be set.
	 */
	private int rowHeight = dream.GameData.font.getLineHeight() + 4;
	private EventScript itemScript;
	public int battleState;

	boolean active = true;
	/** The scripted battle (SceneController's game.scriptBattle): shown while a script drives it; locked once it has ended. */
	public boolean visible;
	public static boolean locked, refreshed;
	public ObjectList heroes;
	private ObjectList enemyList;
	private ObjectList actorList;
	public static ObjectList shownMessages;
	private static ObjectList queuedMessages;

	private Image background;
	private static Image buffImage;
	public static Image ailmentImage;
	public static Image shadowImage;
	private static Image barImage;
	private Image iconSheet;
	private static short[][] ailmentIconRects = {
			{ 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 },
			{ 30, 0, 15, 15 }, { 15, 0, 15, 15 } };
	private int revealIndex = -1;
	private boolean gridReveal;
	private Image gridImage;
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
	private Image greyMenuImage;
	private Image greyShopImage;
	private static final short[][] commandRects = {
			{ 0, 0, 41, 34 },
			{ 0, 67, 41, 33 },
			{ 0, 100, 41, 34 },
			{ 0, 34, 41, 33 } };

	private Animator faceAnim;
	private int bottomY = 118;
	public static Image digitImage; // ui_num.png
	private ObjectList effectList;
	private TileMap sparkSprite;
	private TileMap effectSprite;
	private TileMap skillAnimFive;
	private TileMap ailmentSprite;
	private TileMap skillFxAnim;
	private Animator breakAnim;
	private Enemy summonedEnemy;
	private short[] summonStats;
	private String summonPath;
	private String summonName;
	private boolean whiteFlash;
	private boolean redFlash;
	public static long battleTime;
	private boolean hasPendingEvent = false;
	private int scriptStep;
	public int goldReward;
	private ObjectList dropItems;
	private String[] enemyNames;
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
	private int[][] heroSpots = {
			{ 195, (bottomY + 286 >> 1) - 10 },
			{ 195, bottomY + (286 - bottomY) / 3 - 13, 210,
					bottomY + (286 - bottomY) * 3 / 4 - 10 },
			{ 195, bottomY + (286 - bottomY) / 4 - 17, 210,
					(bottomY + 286 >> 1) - 7, 195,
					bottomY + (286 - bottomY) * 7 / 8 - 15 }, };

	private final int[][] enemySpots = {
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
	public static boolean leaving;
	private int boostFactor = 2;
	private int damageRolls = 0;
	public static boolean escaped;
	private boolean introDone;
	private int flashFrames;
	private int fadeSteps;
	private boolean dimmed;
	private static int[] damageTable;
	private static int bufferHeight;
	private boolean slowFlash = false;
	private boolean fading = false;
	private static int alphaLevel = 191;
	private static int fillColor = 16777215;
	private static int flashColor;
	private int messageTimer;
	private int resultStep;
	private int cursorMode = 5;
	private boolean ringShown = false;
	private boolean allowInput = true;
	private boolean finished;
	public static int flyLift = 15;
	private int skillStep;
	private boolean isBlanked;
	private int[] arcSteps = { -40, -20, 0, 20, 40, 40, 40 };
	private int breakRecordSize = 4;
	private int[] breakEffects = { 0, 240, 160, -12, 2, 360, 140, -12, 2, 380, 220,
			-12, 2, 460, 170, -12, 1, 410, 130, -10, 1, 390, 170, -10, 1, 460,
			210, -10, 3, 490, 150, -8, 3, 460, 180, -9 };

	private int shakeIndex = 0;
	private int shakePassesLeft = 2;
	private int[] shakeOffsets = { 210, 210, 210, 100, 60, 60, 60, 60, 60, 60,
			60, 60, 60, 140, 210, 210, 210, 210, 210, 210 };

	public BattleAssets(dream.GameData game) {
		short[] outlinePoints = { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167 };
		this.game = game;
	}

	public final void setupBattle(Image background, ObjectList heroSource,
			ObjectList enemySource) {
		this.actorList = new ObjectList();
		shownMessages = new ObjectList();
		queuedMessages = new ObjectList();
		this.dropItems = new ObjectList();
		this.goldReward = 0;
		this.itemScript = dream.GameData.itemTable;
		ObjectList heroList = heroSource;
		BattleAssets self1 = this;
		self1.heroes = new ObjectList();
		int i = 0;
		while (i < heroList.size()) {
			Hero hero = new Hero(((Hero2) heroList.get(i)).animation.getSprite(),
					(Hero2) heroList.get(i));
			hero.isControllable = true;
			// The hero's own slotIndex is kept in moveDirY before it is overwritten. Heroes take
			// slots 1 to 3 and enemies start at slot 4.
			hero.moveDirY = (byte) hero.playerData.slotIndex;
			if (hero.playerData.status == 2) {
				// This makes drawStatusMarker use ailmentIconRects[1] for this ailment.
				hero.ailment = 2;
			}

			hero.playerData.slotIndex = i + 1;
			self1.heroes.add(hero);

			i++;
		}
		effectList = new ObjectList();
		ObjectList enemies = enemySource;
		BattleAssets self2 = this;
		self2.enemyList = new ObjectList();
		i = 0;
		while (i < enemies.size()) {
			final BattleActor actor = new BattleActor(
					((Enemy) enemies.get(i)).animation.getSprite(),
					(Enemy) enemies.get(i), self2);
			actor.isFlying = ((Enemy) enemies.get(i)).isFlying;
			actor.isControllable = false;
			actor.moveDirY = (byte) actor.enemy.slotIndex;
			actor.enemy.slotIndex = (4 + i);
			actor.setState(0);
			actor.setFrame(GameUtil.randomInt(0, actor.frameLength(actor
					.getSequence())));
			self2.enemyList.add(actor);
			i++;
		}
		this.background = background;

		addActors(heroes);
		addActors(enemyList);
		BattleAssets self3 = this;
		int heroCount = self3.heroes.size();
		if (self3.heroes.size() != 0) {
			i = 0;
			while (i < heroCount) {
				Hero hero =(Hero) self3.heroes.get(i);
				// The row is chosen by hero count, so only 1 to 3 heroes have positions. The x of
				// hero i is at 2i and its y at 2i+1.
				hero.posX = self3.heroSpots[heroCount - 1][(i << 1)];
				hero.posY = self3.heroSpots[heroCount - 1][(i << 1) + 1];
				hero.homeX = (hero.posX );
				hero.homeY = (hero.posY );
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
				actor.posX = self4.enemySpots[rowChoice][(i << 1)];
				// Every enemy is placed 20 pixels above its layout point.
				actor.posY = (self4.enemySpots[rowChoice][(i << 1) + 1] - 20);
			} else {
				actor.posX = (self4.enemySpots[enemyCount - 1][i << 1]);
				actor.posY = (self4.enemySpots[enemyCount - 1][(i << 1) + 1] - 20);
			}

			actor.homeX = (actor.posX);
			actor.homeY = (actor.posY);

			i++;
		}

		this.sparkSprite = (new TileMap("/hero/xiaoguo_002.j10"));

		this.ailmentSprite = (new TileMap("/hero/efe_Estate.j10"));

		digitImage = GameUtil.loadImage("/ui_num.png");
		this.skillAnimFive = (new TileMap("/hero/jineng05.j10"));

		this.skillFxAnim = new TileMap("/hero/skill_effect.j10");

		new TileMap("/hero/xiaoguo_002.j10");

		this.breakAnim = new Animator(
				new TileMap("/UI/ui_break.j10"));

		this.breakAnim.setMode((byte) 0);

		ailmentImage = GameUtil.loadImage("/estate.png");
		shadowImage = GameUtil.loadImage("/shadow.png");
		buffImage = GameUtil.loadImage("/UI/fight_buff.png");

		this.iconSheet = GameUtil.loadImage("/UI/ui_battleonly.png");

		barImage = GameUtil.loadImage("/UI/ui_tp_battleonly.png");
		dream.GameData.fontImage = GameUtil.loadImage("/UI/ui_numbers.png");
		this.fightMenuImage = GameUtil.loadImage("/UI/fightMenu.png");
		this.faceAnim = new Animator(new TileMap(
				"/face/faceFight.j10"));
		
		// The face sequence is faceId minus 1001, so faceId 1001 picks sequence 0. This needs at
		// least one hero.
		this.faceAnim.setSequence(((Hero)heroes.get(heroes.selected)).linkedUnit.frameId - 1001, (byte)0);
		dream.GameData.uiPanel = new Animator(new TileMap(
				"/UI/ui.j10"));

		// autoBattle is false after construction, so it must be set before setupBattle to get the
		// gray menu.
		if (this.autoBattle) {
			PngImage png;
			(png = new PngImage()).loadResource("/UI/fightMenu.png");
			png.toGrayscale(2);
			this.greyMenuImage = png.toImage();
			this.greyShopImage = GameUtil.loadImage("/UI/menuShopGray.png");
		} else {
			dream.GameData.blankImage = GameUtil
					.loadImage("/UI/ui_maponly.png");
		}
		battleState = 0;
		battleTime = 0L;
		exiting = false;
		leaving = false;
		this.enemyNames = new String[4];
		i = 0;
		while (i < this.enemyList.size()) {
			// enemyNames holds 4 names, so enemies past the fourth are not named.
			if (i < this.enemyNames.length) {
				this.enemyNames[i] = ((BattleActor) this.enemyList.get(i)).enemy.name;
			}
			i++;
		}

		exiting = false;
		this.active = true;
		// Rewards and drops are only computed outside autoBattle. Otherwise goldReward stays at
		// the 0 set at the start.
		if (this.autoBattle != true) {
			BattleAssets self5 = this;
			i = 0;
			int minLevel = 0;
			int enemyTotal = 0;
			// minLevel starts from the first hero and keeps the lowest level. It stays 0 if there
			// are no heroes.
			while (i < self5.heroes.size()) {
				if (i == 0) {
					minLevel = ((Hero) self5.heroes.get(i)).playerData.level;
				} else if (minLevel > ((Hero) self5.heroes.get(i)).playerData.level) {
					minLevel = ((Hero) self5.heroes.get(i)).playerData.level;
				}
				i++;
			}
			self5.goldReward = 0;
			i = 0;
			while (i < self5.enemyList.size()) {
				BattleActor actor = (BattleActor) self5
						.enemyList.get(i);
				enemyTotal += actor.enemy.level;
				self5.goldReward += actor.enemy.getGoldReward();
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
				ObjectList drops = ((BattleActor) self5.enemyList.get(i)).enemy.rollDrops(
						(minLevel - average));
				BattleAssets self6 = self5;
				if (drops.size() != 0) {
					int s = 0;
					while (s < drops.size()) {
						int id = ((int[]) drops.get(s))[0];
						int amount = ((int[]) drops.get(s))[1];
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
							self6.dropItems.add(drops.get(s));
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
				self5.goldReward = 0;
			} else if ((minLevel - average) > 5) {
				self5.goldReward /= 10;
			}
		}
		battleState = 0;
		battleTime = 0L;
		escaped = false;
	}

	public static void drawBubbleIcon(Graphics graphics, int x, int y) {
		// The clip is reset to the full 240 by 320 screen, so an earlier clip cannot cut off the
		// icon.
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 119, 0, 16, 16);
	}

	public static void drawAgilityBuffIcon(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 21, 0, 20, 14);
	}

	public static void drawAttackBuffIcon(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawImageRegion(graphics, buffImage, x, y, 0, 0, 21, 14);
	}

	/**
	 * Markers sit 8 pixels toward the hero or enemy side. Flying actors are drawn flyLift
	 * higher. With statusShown false, ailment 7 draws nothing, and other values index
	 * ailmentIconRects, so they must be 1 to 5.
	 */
	public static void drawStatusMarker(Graphics graphics, Combatant actor) {
		if (actor.ailment == 7 && actor.statusShown != true) {
			return;
		}
		int offset = actor.isFlying ? flyLift : 0;
		int height = actor.getHeight(0);
		if (actor.statusShown == true) {
			GameUtil.drawImageRegion(
					graphics,
					ailmentImage,
					10 + actor.posX
							+ ((actor.isControllable ? -1 : 1) << 3),
					actor.posY - offset - height - 5, 0, 0, 15, 15);
		} else {
			GameUtil.drawImageRegion(
					graphics,
					ailmentImage,
					actor.posX + ((actor.isControllable ? -1 : 1) << 3),
					actor.posY - offset - height - 5,
					ailmentIconRects[actor.ailment - 1]);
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
		GameUtil.drawGradientLines(graphics, primary ? dream.GameConfig.accentColor : dream.GameConfig.baseColor,
				primary ? dream.GameConfig.highlightColor : dream.GameConfig.shadowColor, x + 2, y + 2, width - 4,
				value * (width - 4) / max, 1, true, false);
	}

	/**
	 * Corner pieces are placed from fixed extents of 150 by 170, not from width and height. The
	 * only caller here passes that size.
	 */
	private static void drawDialogFrame(Graphics graphics, int x, int y, int width, int height) {
		GameUtil.fillRoundRect(graphics, x, y, width, height, 16711664);
		dream.GameData.drawFrame(graphics, x, y, width, height);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 10, y + 10, dream.GameData.layoutTable[26]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 150 - dream.GameData.layoutTable[27][2] - 10,
				y + 10, dream.GameData.layoutTable[27]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 10,
				y + 170 - dream.GameData.layoutTable[28][3] - 10, dream.GameData.layoutTable[28]);
		GameUtil.drawImageRegion(graphics, dream.GameData.uiImage, x + 150 - dream.GameData.layoutTable[29][2] - 10,
				y + 170 - dream.GameData.layoutTable[29][3] - 10, dream.GameData.layoutTable[29]);
	}

	private void drawTextDialog(ObjectList lines, Graphics graphics, int index) {
		drawDialogFrame(graphics, 45, 75, 150, 170);
		dream.GameData.drawTitle(graphics, index, 120 - dream.GameData.titleRects[2][2] / 2, 85, false);
		int textY = 75 + (dream.GameData.titleRects[0][3] + 12);
		game.drawItemList(graphics, lines, index, 120, textY, 70, 0, 320);
		dream.GameData.drawCommandBar(graphics, 55, 225, 3);
		dream.GameData.drawCommandBar(graphics, 195 - dream.GameData.layoutTable[38][2] - 10, 225, 2);
	}

	// percent of value
	public static int percentOf(int value, int percent) {
		// Multiplying by 100 and dividing by 10000 gives value * percent / 100, truncated. For
		// example 250 and 40 give 250*40*100 = 1000000, then / 10000 = 100. The product value *
		// percent * 100 must fit in an int.
		return value * percent * 100 / 10000;
	}

	/**
	 * dodgeShown ensures each actor gets only one dodge text. The text rises with moveY -12.
	 */
	private void addDodgeText(Combatant actor) {
		if (actor.dodgeShown) {
			return;
		}
		actor.dodgeShown = true;
		Npc effect;
		(effect = new Npc(null, actor.homeX, actor.homeY + 1, (byte) 0)).kind = -18;
		effect.variant = 2;
		effect.bounces = false;
		if (actor.isControllable) {
			effect.posX -= 10;
		}
		effect.riseHeight = actor.getHeight(0);
		effect.moveX = 0;
		effect.moveY = -12;
		effectList.add(effect);
		actorList.add(effect);
	}

	/**
	 * Returns the effect's index in effectList. Every effect is added to both effectList and
	 * actorList. Type -20 has no sprite, so mode, sequence and targetIndex are left unset. A skillId
	 * of -200 also copies variant into lifetime.
	 */
	private int addEffect(TileMap sprite, int startX, int startY, int homeX, int homeY,
			boolean fixedOrigin, boolean flipped, int mode, int sequence, int shiftX, int shiftY,
			int reserved, int owner, int skillId, int effectType, int variant) {
		// this effect type has no sprite of its own
		if (effectType == -20) {
			Npc effect;
			(effect = new Npc(homeX, homeY)).fixedOrigin = fixedOrigin;
			effect.enabled = true;
			effect.visible = true;
			effect.flipped = flipped;
			effect.kind = effectType;
			effect.sequence = sequence;
			effect.owner = owner;
			effect.variant = variant;
			effect.shiftX = shiftX;
			effect.shiftY = shiftY;
			effect.tick = 0;
			effect.skillId = skillId;
			if (fixedOrigin) {
				effect.posX = startX;
				effect.posY = startY;
			}
			effectList.add(effect);
			actorList.add(effect);
			return effectList.indexOf(effect);
		}
		Npc effect;
		(effect = new Npc(sprite, homeX, homeY, (byte) 0)).fixedOrigin = fixedOrigin;
		effect.enabled = true;
		effect.visible = true;
		effect.flipped = flipped;
		effect.kind = effectType;
		effect.setMode((byte) mode);
		effect.setSequence(sequence, (byte) mode);
		effect.owner = owner;
		effect.variant = variant;
		effect.shiftX = shiftX;
		effect.shiftY = shiftY;
		effect.tick = 0;
		effect.skillId = skillId;
		if (fixedOrigin) {
			effect.posX = startX;
			effect.posY = startY;
		}
		if (skillId == -200) {
			effect.lifetime = variant;
		}
		effect.targetIndex = -1;
		effectList.add(effect);
		actorList.add(effect);
		return effectList.indexOf(effect);
	}

	/**
	 * This only acts when actionTimer equals atTimer. It steps the actor 10 pixels forward, toward
	 * the other side.
	 */
	private void animateActor(Combatant actor, int atTimer) {
		if (actor.actionTimer != atTimer) {
			return;
		}
		if (actor.isControllable) {
			actor.posX -= 10;
		} else {
			actor.posX += 10;
		}

		int top = actor.posY - actor.getHeight(actor.getSequence()) / 2;
		int offset = actor.isFlying ? flyLift : 0;
		int bodyY = top - offset;
		// actor.actionType is passed as the effect type, so a value of -20 takes the sprite-less
		// path.
		addEffect(this.skillFxAnim, actor.posX, bodyY, actor.posX, actor.posY + 1, true, false, 2, 0,
				0, 0, 0, 0, -100,actor.actionType, 0);

		// Without usingItem the message comes from scriptData; with it, from itemScript.
		if (!actor.usingItem) {
			showMessage(false, dream.GameData.skillTable.getName(actor.actionId), 16777215, 16777215);
			return;
		} else {
			showMessage( false, itemScript.getName(actor.actionId), 16777215, 16777215);
		}
	}
	 

	/**
	 * bonusPaid marks the bonus as already paid, so each defeated actor pays out only once.
	 */
	private void awardExp(BattleActor actor) {
		if (actor.bonusPaid) {
			return;
		}
		actor.bonusPaid = true;
		int exp = 0;
		int totalLevel = 0;
		int i = 0;
		while (i < heroes.size()) {
			Hero hero = (Hero) heroes.get(i);
			totalLevel += hero.playerData.level;
			i++;
		}
		i = 0;
		while (i < heroes.size()) {
			Hero2 hero = ((Hero) heroes.get(i)).playerData;
			if (totalLevel != 0) {
				// Each hero gets rollExpReward() split over the party. exp is only recomputed when
				// totalLevel is nonzero; otherwise the previous hero's value carries over.
				exp = actor.enemy.rollExpReward() / heroes.size();
			}
			if ((hero.level - actor.enemy.level) > 10) {
				exp = 0;
			} else if ((hero.level - actor.enemy.level) > 5) {
				exp /= 2;
			}

			// The bonus is raised to at least 1, so even a gap over 10 still pays 1. For example
			// 90 over 3 heroes gives 30, a gap of 7 halves it to 15, and bonusDoubled doubles it to
			// 30.
			if (exp <= 0) {
				exp = 1;
			}

			if (actor.bonusDoubled) {
				exp += exp;
			}
			Hero player = (Hero) this.heroes.get(i);
			player.expGain += exp;
			// A job at level 20 without flag 6 does not accumulate.
			if (player.playerData.level == 20 && !dream.GameData.hasFlag(6)) {
				player.expGain = 0;
			}
			i++;
		}

		// bonusDoubled is cleared after paying, so the doubling applies only once.
		actor.bonusDoubled = false;
	}

	private static byte[] jitterOffsets = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4,
			-4, 4, -4, 4 };

	static {
		byte[] shakeSteps = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4 };
	}

	private boolean shakeActive;
	private static int shakeLength;
	private static boolean shaking;
	private static int shakePasses;
	private static int shakeMode;
	private static boolean shakeHeld;
	public static int shakeY;
	public static int shakeX;
	private static int shakeTick;
	private static int shakePass;
	private static int shakeSwing;
	private boolean scriptHeroActs;

	/**
	 * Amounts of 0 or less show nothing. Row 0 bounces sideways at a random speed. Other rows rise
	 * straight, each 14 pixels higher than the last.
	 */
	private void addFloatingNumber(Combatant actor, boolean toLeft, int amount, int row) {
		if (amount > 0) {
			Npc effect;
			(effect = new Npc(null, actor.posX, 287, (byte) 0)).amount = amount;
			effect.bounces = row == 0;
			effect.posY = actor.posY + 1 - row * 14;
			effect.fixedOrigin = true;
			effect.riseHeight = actor.getHeight(0) / 2;
			if (effect.bounces) {
				effect.moveX = (toLeft ? -1 : 1) * GameUtil.randomInt(3, 5);
				effect.moveY = -1 * GameUtil.randomInt(5, 8);
			} else {
				effect.moveX = 0;
				effect.moveY = -12;
			}
			effect.kind = -14;
			effect.variant = row;
			effect.actionTimer = 0;
			effectList.add(effect);
			actorList.add(effect);
		}
	}

	/**
	 * Target and shown values are set equal, so the meter jumps to the value.
	 */
	private static void setPendingHeal(Combatant actor, int value) {
		actor.meterTarget = value;
		actor.pendingHeal = actor.meterTarget;
	}



    /**
     * Fills one slot of actor.buffTicks. Null step marks the actor statusShown and sets slot
     * 5 to {1, 1}. Otherwise nothing changes unless step[3] > 1.
     */
    private static void queueBuff(int step[], int kind, Combatant actor, int base)
    {
        if(step == null)
        {
            actor.statusShown = true;
            actor.buffTicks[5] = null;
            actor.buffTicks[5] = new int[2];
            for(int i = 0; i < actor.buffTicks[5].length; i++)
                actor.buffTicks[5][i] = 1;

            return;
        }
        if(step[3] > 1)
        {
            int slot = 0;
            switch(kind)
            {
            case 1:
                slot = 0;
                break;

            case 3:
                slot = 1;
                break;

            case 5:
                slot = 2;
                break;

            case 6:
                slot = 3;
                break;

            case 7:
                slot = 4;
                break;

            case 11:
                slot = 5;
                break;

            case 12:
                slot = 6;
                break;
            }
            // Kinds 1 and 3 get step[3] - 1 entries. Every other kind gets step[3] entries of
            // percentOf(base, step[2]).
            if(kind == 1 || kind == 3)
            {
                actor.buffTicks[slot] = null;
                actor.buffTicks[slot] = new int[step[3] - 1];
                for(int j = 0; j < actor.buffTicks[slot].length; j++)
                {
                    if(step.length == 4)
                    {
                        // The share uses integer division. With step[3] = 4 there are 3 entries
                        // of percentOf(base, 25), and with step[3] = 3 the share is 33.
                        actor.buffTicks[slot][j] = percentOf(base, 100 / step[3]);
                        continue;
                    }
                    // A step array that is neither 4 nor 5 long leaves these entries at 0.
                    if(step.length == 5)
                        actor.buffTicks[slot][j] = percentOf(actor.linkedUnit.maxHp, GameUtil.randomInt(1, 10));
                }

            } else
            {
                actor.buffTicks[slot] = null;
                actor.buffTicks[slot] = new int[step[3]];
                for(int j = 0; j < actor.buffTicks[slot].length; j++)
                    actor.buffTicks[slot][j] = percentOf(base, step[2]);

            }
        }
    }

    /**
     * Returns a percent multiplier: 50 for a running target, 100 for an evading one, otherwise
     * 100 or 150. It also writes target.critical, which calcDamage reads afterwards.
     */
    private static int rollDamageBonus(Combatant caster, Combatant target)
    {
        if(target.defending)
        {
            target.critical = false;
            return 50;
        }
        if(target.evading)
        {
            target.critical = false;
            return 100;
        }
        int rand = GameUtil.randomInt(0, 100);
        // Luck is the third combat stat (speedStat). With caster luck 20 and target luck 10, limit is 10, so rand must fall below 10. The
        // chance is capped at 50.
        int limit = 5 * caster.linkedUnit.speedStat / target.linkedUnit.speedStat;
        limit = limit >= 50 ? 50 : limit;
        if(rand < limit)
            target.critical = true;
        // critical is only ever set true here. A true value left from before still returns 150.
        if(target.critical)
            return 150;
        else
            return 100;
    }

    /**
     * Computes damage and may also put a status on the target. It returns -999 when the target
     * is evading, and at least 1 otherwise.
     */
    private int calcDamage(Combatant caster, Combatant target)
    {
        // Returns straight away, so it skips the status roll, the critical side effects and the
        // damageRolls increment.
        if(caster.actionId == 22)
            return target.linkedUnit.maxHp;
        ObjectList effects = null;
        int effect[] = null;
        target.posY = target.homeY;
        int damage;
        int element = 0;
        // actionType 1 (a plain attack) attacks with getX and loads no effect list. actionType 2 also uses getX but still
        // loads effects. Other states use getZ.
        if(caster.actionType == 1)
        {
            damage = caster.getX();
        } else
        {
            damage = caster.getZ();
            if(caster.actionType == 2)
                damage = caster.getX();
            effects = GameData.skillTable.getEffects(caster.actionId, caster.skillLevel);
        }
        // In auto battle critical is not cleared, so an earlier true carries into rollDamageBonus.
        if(!autoBattle)
            target.critical = false;
        if(effects != null)
            effect = (int[])effects.get(0);
        // equipment 119 or 117 on a hero raises how much defence is ignored
        int defenceRate = 10;
        if(caster.isControllable && (((Hero2)caster.linkedUnit).getEquipped(0) == 119 || ((Hero2)caster.linkedUnit).getEquipped(0) == 117))
            defenceRate = 15;
        switch(caster.actionType)
        {
        case 1:
            damage = percentOf(percentOf(damage - target.getY(), rollDamageBonus(caster, target)), 50);
            break;

        default:
            // range * defenceRate / 10 is the percent of defence ignored. With attack 200, defence
            // 50, range 20, rate 10, effect[2] 100, effect[3] 1, bonus 100 and random 100: (200 -
            // 40) * 100 * 100 / 100 / 1 * 100 / 10000 = 160. Keep the order of the divisions,
            // since each step truncates.
            damage = (damage - (target.getY() * 100 - target.getY() * GameData.skillTable.getRange(caster.actionId) * defenceRate / 10) / 100) * effect[2] * rollDamageBonus(caster, target) / 100 / effect[3] * GameUtil.randomInt(90, 110) / 10000;
            if(damage <= 0)
                damage = 1;
            break;
        }
        // A target already in state 3 leaves it before any new status roll, and ailmentTicks[2] is
        // dropped.
        if(target.ailment == 3)
        {
            target.ailment = 7;
            target.ailmentTicks[2] = null;
        }
        // The element comes from the skill's script row, or from the unit's own element for actionType
        // 1.
        if(caster.actionType != 1)
        {
            ScriptData scriptData = GameData.skillTable;
            element = scriptData.data[scriptData.indexOf(caster.actionId) * scriptData.stride + 1];
        } else
        {
            element = caster.linkedUnit.element;
        }
        // elemental advantage table: 120% when strong, 85% when weak
        int elementRate = 100;
        switch(element)
        {
        case 1:
            if(target.linkedUnit.element == 2)
                elementRate = 120;
            else
            if(target.linkedUnit.element == 4 || target.linkedUnit.element == 6)
                elementRate = 85;
            break;

        case 2:
            if(target.linkedUnit.element == 5)
                elementRate = 120;
            else
            if(target.linkedUnit.element == 1 || target.linkedUnit.element == 6)
                elementRate = 85;
            break;

        case 3:
            if(target.linkedUnit.element == 4)
                elementRate = 120;
            else
            if(target.linkedUnit.element == 5 || target.linkedUnit.element == 6)
                elementRate = 85;
            break;

        case 4:
            if(target.linkedUnit.element == 1)
                elementRate = 120;
            else
            if(target.linkedUnit.element == 3 || target.linkedUnit.element == 6)
                elementRate = 85;
            break;

        case 5:
            if(target.linkedUnit.element == 3)
                elementRate = 120;
            else
            if(target.linkedUnit.element == 2 || target.linkedUnit.element == 6)
                elementRate = 85;
            break;

        case 6:
            // Element 6 is strong against every other element. Every other element is weak against
            // 6. An unlisted element keeps 100.
            if(target.linkedUnit.element != 6)
                elementRate = 120;
            break;
        }
        // For example, damage 100 becomes 120 when strong or 85 when weak.
        damage = damage * elementRate / 100;
        // A status is only tried when the target's hits reach caster.maxHits - 1.
        if(target.hits >= caster.maxHits - 1)
        {
            boolean inflict = false;
            if(target.critical)
                whiteFlash = true;
            // Without a second effect entry, inflict stays false, so the default one-zero detail is
            // never read as a status.
            int detail[] = new int[1];
            if(effects != null && effects.size() > 1)
            {
                detail = (int[])effects.get(1);
                inflict = GameUtil.randomInt(0, 100) < detail[2];
                // Type 2 effects only land on a target flagged critical.
                if(detail[1] == 2 && !target.critical)
                    inflict = false;
            }
            // Resist types 1, 5 and 8 only accept statuses from actionType 1 or 2. Types 2, 4 and 7
            // refuse them.
            switch(target.resistType)
            {
            case 1:
            case 5:
            case 8:
                if(caster.actionType != 2 && caster.actionType != 1)
                    inflict = false;
                break;

            case 2:
            case 4:
            case 7:
                if(caster.actionType == 2 || caster.actionType == 1)
                    inflict = false;
                break;

            case 3:
            case 6:
            default:
                break;
            }
            if(inflict && !target.evading)
            {
                if(!target.isDefeated)
                    target.ailmentPending = true;
                int status = detail[0];
                // An actor already marked statusShown, or status 7, gets no new status. The
                // message for its current ailment still shows.
                if(!target.statusShown && status != 7)
                {
                    int turns = 0;
                    // actionType 1 uses fixed durations. Other states take the duration from field 3
                    // of the second effect entry.
                    if(caster.actionType == 1)
                    {
                        switch(status)
                        {
                        default:
                            break;

                        case 5:
                            turns = 1;
                            break;

                        case 3:
                            turns = 2;
                            break;

                        case 1:
                        case 2:
                        case 4:
                            turns = 3;
                            break;
                        }
                    } else
                    {
                        ObjectList slist;
                        if((slist = GameData.skillTable.getEffects(caster.actionId, caster.skillLevel)) != null && slist.size() > 1)
                            turns = ((int[])slist.get(1))[3];
                    }
                    switch(status)
                    {
                    case 1:
                        target.ailmentTicks[0] = null;
                        target.ailmentTicks[0] = new int[turns];
                        for(int j = 0; j < target.ailmentTicks[0].length; j++)
                            target.ailmentTicks[0][j] = percentOf(target.linkedUnit.maxHp, 3 * (j + 1));

                        target.ailment = 1;
                        break;

                    case 2:
                        target.ailmentTicks[1] = null;
                        target.ailmentTicks[1] = new int[turns];
                        target.ailment = 2;
                        break;

                    case 3:
                        target.ailmentTicks[2] = null;
                        target.ailmentTicks[2] = new int[turns];
                        for(int j = 0; j < target.ailmentTicks[2].length; j++)
                        {
                            target.ailmentTicks[2][j] = percentOf(target.linkedUnit.maxMp, 5);
                            // Each tick takes at least 1, even when maxMp is small.
                            if(target.ailmentTicks[2][j] <= 1)
                                target.ailmentTicks[2][j] = 1;
                        }

                        target.ailment = 3;
                        break;

                    case 4:
                        target.ailmentTicks[3] = null;
                        // Always 3 entries, whatever damage was worked out. The target also gets
                        // agilityBonus lowered by 30% of getY.
                        target.ailmentTicks[3] = new int[3];
                        target.agilityBonus = -percentOf(target.getY(), 30);
                        for(int j = 0; j < target.ailmentTicks[3].length; j++)
                        {
                            target.ailmentTicks[3][j] = percentOf(target.linkedUnit.maxHp, 2);
                            if(target.ailmentTicks[3][j] <= 1)
                                target.ailmentTicks[3][j] = 1;
                        }

                        target.ailment = 4;
                        break;

                    case 5:
                        target.ailmentTicks[4] = null;
                        target.ailmentTicks[4] = new int[turns];
                        for(int j = 0; j < target.ailmentTicks[4].length; j++)
                            target.ailmentTicks[4][j] = 0;

                        target.ailment = 5;
                        break;
                    }
                }
                // State 7 means no active status, so no message is shown.
                if(target.ailment != 7)
                {
                    queuedMessages.clear();
                    System.out.println((new StringBuffer()).append("Fight::addEstateInfo()  unit.name  = ").append(target.linkedUnit.name).append(", unit.unNormal_state = ").append(target.ailment).toString());
                    String text = target.linkedUnit.name;
                    switch(target.ailment)
                    {
                    case 1:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u6d41\u8840\u4e86").toString(), 0xff0000, 0xff0000);
                        break;

                    case 2:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u4e2d\u6bd2\u4e86").toString(), 0x65c410, 0x65c410);
                        break;

                    case 3:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u51bb\u4f24\u4e86").toString(), 0x3e6cf0, 0x3e6cf0);
                        break;

                    case 4:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u70e7\u4f24\u4e86").toString(), 0x39040a, 0x39040a);
                        break;

                    case 5:
                        showMessage(true, (new StringBuffer()).append(text).append(" \u9ebb\u75f9\u4e86").toString(), 0xe2b53a, 0xe2b53a);
                        break;
                    }
                }
            }
        }
        // An actor marked statusShown takes exactly 1 damage, unless it is evading.
        if(target.statusShown)
            damage = 1;
        damageRolls++;
        // The -999 check comes before the floor of 1, so callers can tell a target that is evading
        // apart from a weak hit.
        if(target.evading)
            return -999;
        if(damage <= 0)
            return 1;
        return damage;
    }

    /**
     * Index 7 draws nothing. Index 5 also switches the unit to state 6. Unlisted indices use info
     * 0 with no shift.
     */
    private void addAilmentEffect(int ailment, Combatant unit)
    {
        if(ailment == 7)
            return;
        int x = unit.homeX;
        // Anchored at half sprite height, and lifted by flyLift while the unit is flying.
        int y = unit.posY - (unit.isFlying ? flyLift : 0) - unit.getHeight(unit.getSequence()) / 2;
        int sequence = 0;
        int mode = 0;
        switch(ailment)
        {
        case 1:
            mode = 2;
            sequence = 4;
            break;

        case 2:
            mode = 0;
            sequence = 1;
            break;

        case 3:
            mode = 0;
            sequence = 0;
            break;

        case 4:
            mode = 0;
            sequence = 2;
            break;

        case 5:
            mode = 2;
            sequence = 3;
            unit.setState(6);
            break;
        }
        addEffect(ailmentSprite, x, y, unit.homeX, unit.homeY + 10, true, false, mode, sequence, 0, 0, 0, actorList.indexOf(unit), -200, -16, 12);
    }

    /**
     * Both branches differ only in baseY, which is offset +1 or +10. The arrow is added to
     * effectList and to actorList.
     */
    private void addHitSpark(Combatant unit, boolean vertical)
    {
        Npc spark;
        if(vertical)
        {
            int x = unit.posX;
            int y = unit.posY - unit.getHeight(0) / 2;
            (spark = new Npc(sparkSprite, x, y, (byte)0)).baseY = unit.homeY + 1;
            if(unit.isFlying)
                spark.posY -= flyLift;
            spark.visible = true;
        } else
        {
            int x = unit.posX;
            int y = unit.posY - unit.getHeight(0) / 2;
            (spark = new Npc(sparkSprite, x, y, (byte)0)).baseY = unit.homeY + 10;
            if(unit.isFlying)
                spark.posY -= flyLift;
            spark.visible = true;
        }
        spark.setMode((byte)2);
        spark.setSequence(0, (byte)2);
        // Kind -10 is ended by updateEffects once its last frame shows.
        spark.kind = -10;
        effectList.add(spark);
        actorList.add(spark);
    }

    private void updateEffects()
    {
        // Effects set to state 11 are only removed on the next call, so each one draws its final
        // frame.
        removeDead(effectList);
        for(int i = 0; i < effectList.size(); i++)
        {
            Npc effect;
            switch((effect = (Npc)effectList.get(i)).kind)
            {
            case -10:
                if(effect.isLastFrame())
                    effect.currentState = 11;
                break;

            // On tick 1 it copies startMoveX into moveX and startMoveY into moveY. After that it drifts
            // by moveX while rising by a growing moveY, and it ends after tick 10.
            case -11:
                effect.tick++;
                if(effect.tick == 1)
                {
                    effect.moveX = effect.startMoveX;
                    effect.moveY = effect.startMoveY;
                } else
                if(effect.tick >= 1)
                {
                    effect.posX += effect.moveX;
                    effect.riseHeight -= effect.moveY;
                    effect.moveY++;
                    if(effect.tick > 9)
                        effect.currentState = 11;
                }
                break;

            case -14:
            case -18:
                effect.tick++;
                // Flying effects speed up by 2 per frame and end when life reaches 0 or less. The
                // others end after tick 10.
                if(effect.bounces)
                {
                    if(effect.tick == 1)
                    {
                        effect.moveX = effect.startMoveX;
                        effect.moveY = effect.startMoveY;
                    } else
                    if(effect.tick >= 1)
                    {
                        effect.posX += effect.moveX;
                        effect.riseHeight -= effect.moveY;
                        effect.moveY += 2;
                        if(effect.riseHeight <= 0)
                            effect.currentState = 11;
                    }
                } else
                if(effect.tick == 1)
                {
                    effect.moveY = effect.startMoveY;
                } else
                if(effect.tick >= 1)
                {
                    // rises only every other frame
                    if(battleTime % 2L == 0L)
                    {
                        effect.riseHeight -= effect.moveY;
                        effect.moveY++;
                    }
                    if(effect.tick > 10)
                        effect.currentState = 11;
                }
                break;

            // Lives for lifetime ticks.
            case -16:
                effect.tick++;
                if(effect.tick > effect.lifetime)
                    effect.currentState = 11;
                break;
            }
        }

    }

    private void addActors(ObjectList list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            Combatant unit = (Combatant)list.get(i);
            actorList.add(unit);
        }
    }

    /**
     * Tears down a battle. Heroes and enemies get their background restored, ailment set to
     * 7, and their animators released.
     */
    public final void reset()
    {
        if(autoBattle)
            goldReward = 0;
        if(heroes != null)
        {
            for(int i = 0; i < heroes.size(); i++)
            {
                Hero hero;
                (hero = (Hero)heroes.get(i)).playerData.slotIndex = hero.moveDirY;
                hero.linkedUnit.status = 7;
                // A hero leaving in state 2 keeps status 2, while all others get status 7.
                if(hero.ailment == 2)
                {
                    hero.ailment = 7;
                    hero.linkedUnit.status = 2;
                } else
                {
                    hero.ailment = 7;
                }
                hero.getSprite().release();
            }

            heroes.clear();
            heroes = null;
        }
        if(enemyList != null)
        {
            for(int i = 0; i < enemyList.size(); i++)
            {
                BattleActor foe;
                (foe = (BattleActor)enemyList.get(i)).enemy.slotIndex = foe.moveDirY;
                foe.ailment = 7;
                foe.linkedUnit.status = 7;
                // Only enemy animators are null-checked here. Hero animators are released without
                // a check.
                if(foe.getSprite() != null)
                    foe.getSprite().release();
            }

            this.enemyList.clear();
            this.enemyList = null;
        }
        if(shownMessages != null)
        {
            BattleAssets.shownMessages.clear();
            BattleAssets.shownMessages = null;
        }
        background = null;
        buffImage = null;
        if(dropItems != null)
        {
            this.dropItems.clear();
            this.dropItems = null;
        }
        cursorMode = 5;
        // Only sparkSprite is tested. The other three maps are released alongside it and their
        // references are kept.
        if(sparkSprite != null)
        {
            sparkSprite.release();
            ailmentSprite.release();
            skillAnimFive.release();
            skillFxAnim.release();
        }
        if(effectSprite != null)
        {
            effectSprite.release();
            effectSprite = null;
        }
        fightMenuImage = null;
        greyMenuImage = null;
        greyShopImage = null;
        digitImage = null;
        ailmentImage = null;
        BattleAssets.shadowImage = null;
        iconSheet = null;
        BattleAssets.barImage = null;
        fightMenuImage = null;
        faceAnim = null;
        digitImage = null;
    }

    public final void paint(Graphics graphics) {
        if (game.scriptRunning) {
            boolean ready = game.runScript(GameData.battleScript, GameData.gameState);
            if (!introDone) {
                introDone = game.scriptDone;
            }
            // introDone latches scriptDone across frames because it is only reassigned while
            // false. It is reset after the skill fires, so the trigger runs once per completed
            // script in state 11.
            if (ready && introDone && GameData.gameState == 11) {
                allowInput = false;
                // The skill is cast for the hero at heroes.selected. shownMessages is kept only
                // under autoBattle.
                castSkill((Hero) heroes.get(heroes.selected), 22);
                finished = false;
                if (!autoBattle) {
                    shownMessages.clear();
                }
                introDone = false;
            }
            // While a script runs, nothing else of the battle is drawn or updated this frame.
            return;
        }
        // During exit, drawing continues only when keepDrawing is set.
        if (!game.transitioning || game.transitioning && GameData.keepDrawing) {
            Graphics canvas = graphics;
            BattleAssets battle = this;
            removeDead(this.actorList);
            // screen shake: ease back to rest, or step through the jitter table
            if (!shaking) {
                if (shakeY != 0) {
                    int prevExp = shakeY;
                    int prevExp2 = shakeY;
                    int step = 2;
                    int value = prevExp2;
                    shakeY = prevExp - (2 <= Math.abs(value) && Math.abs(value) > 0 ? value > 0 ? step : -step : value);
                }
            } else {
                if (!shakeHeld) {
                    shakeTick++;
                }
                // shakeTick wraps to 0 after shakeLength frames and bumps shakePass, so the shake stops
                // after shakePasses such passes. While shakeHeld is set shakeTick never advances.
                if (!shakeHeld && shakePass >= shakePasses) {
                    shaking = false;
                    shakePass = 0;
                    shakeTick = 0;
                } else {
                    // As shakeTick rises, index counts down from shakeLength, so the table is read
                    // from its tail toward entry 0 and the shake shrinks. With shakeLength 20,
                    // shakeTick 1 gives index 19, which is past the end, so odd parity picks the last
                    // entry, 4. shakeTick 16 gives index 4, which reads -2.
                    int remaining = shakeLength - shakeTick;
                    int index = shakeHeld ? (int) battleTime : remaining;
                    byte[] jitter = jitterOffsets;
                    int pos = index;
                    byte raw;
                    // While shakeHeld is set, and for any index past the end, the offset alternates
                    // between the last two entries by parity, holding the widest shake.
                    if (shakeHeld) {
                        raw = jitter[pos % 2 == 0 ? jitter.length - 2 : jitter.length - 1];
                    } else if (pos > jitter.length - 1) {
                        raw = jitter[pos % 2 == 0 ? jitter.length - 2 : jitter.length - 1];
                    } else {
                        if (pos < 0) {
                            pos = 0;
                        }
                        raw = jitter[pos];
                    }
                    byte delta = raw;
                    // shakeMode 0 feeds the table into shakeY, and 1 feeds it into shakeX,
                    // the x offset the background is drawn at. 2 drives shakeY from the table
                    // and swings shakeX by shakeSwing, with the sign flipping on each shakeTick
                    // parity.
                    switch (shakeMode) {
                        case 0:
                        case 1:
                            if (shakeMode == 0) {
                                shakeY += delta;
                                break;
                            }
                            shakeX += delta;
                            break;
                        case 2:
                            shakeY += delta;
                            if (shakeTick % 2 == 0) {
                                shakeX -= shakeSwing;
                                break;
                            }
                            shakeX += shakeSwing;
                            break;
                        default:
                            break;
                    }
                    if (shakeTick >= shakeLength) {
                        shakeTick = 0;
                        shakePass++;
                    }
                }
            }
            canvas.setClip(0, 0, 240, 320);
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 320);
            if (battle.isBlanked) {
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, 240, 320);
            } else {
                GameUtil.drawImage(canvas, battle.background, shakeX, 0);
            }
            // fillColor and alphaLevel are static and feed drawFrame. Whatever set them last is
            // what later frames draw with, until they are set again.
            if (battle.dimmed) {
                fillColor = 0;
                alphaLevel = 63;
                drawStripes(null, canvas, 0, 0, 240, 286);
            }
            if (battle.gridReveal) {
                Graphics layerGfx = canvas;
                BattleAssets battleAlias = battle;
                layerGfx.setClip(0, 0, 240, 320);
                layerGfx.setColor(0);
                layerGfx.fillRect(0, 0, 240, 320);
                // Up to 28 cells on a 4 by 7 grid, filled top to bottom, with columns taken right
                // to left: i 8 lands in column 2, row 1. Cells up to revealIndex are drawn, so
                // none are drawn while it is -1. The selected cell shows the highlight image
                // shifted 7 px.
                for (int i = 0; i <= battleAlias.revealIndex && i < 28; i++) {
                    int srcX = battleAlias.gridImage.getWidth() * (3 - i / 7) / 4;
                    int srcY = battleAlias.gridImage.getHeight() * (i % 7) / 7;
                    int dstX = battleAlias.background.getWidth() * (3 - i / 7) / 4 + 14;
                    int dstY = battleAlias.background.getHeight() * (i % 7) / 7 + 7;
                    if (i == battleAlias.revealIndex) {
                        GameUtil.drawImageRegion(layerGfx, battleAlias.highlightImage, dstX + 7, dstY + 7, 0, 0, battleAlias.highlightImage.getWidth(), battleAlias.highlightImage.getHeight());
                    } else {
                        GameUtil.drawImageRegion(layerGfx, battleAlias.gridImage, dstX, dstY, srcX, srcY, battleAlias.gridImage.getWidth() / 4, battleAlias.gridImage.getHeight() / 7);
                    }
                }
            }
            // insertion sort of the actors by depth
            ObjectList sorted = battle.actorList;
            for (int i = 1; i < sorted.size(); i++) {
                for (int j = i; j > 0; j--) {
                    Combatant first = (Combatant) sorted.get(j);
                    Combatant second = (Combatant) sorted.get(j - 1);
                    Combatant pair = first;
                    // Ascending insertion sort in which paused actors are keyed by height instead
                    // of posY. Breaking on "not less" keeps equal keys in their order. Actors
                    // later in the list are drawn later, so larger keys end up on top.
                    if ((first.isPaused && second.isPaused ? pair.height < second.height ? 1 : 0
                            : pair.isPaused ? pair.height < second.posY ? 1 : 0 : second.isPaused ? pair.posY < second.height ? 1 : 0 : pair.posY < second.posY ? 1 : 0) == 0) {
                        break;
                    }
                    Combatant swapTmp = (Combatant) sorted.get(j);
                    sorted.set(sorted.get(j - 1), j);
                    sorted.set(swapTmp, j - 1);
                }
            }
            for (int i = 0; i < battle.actorList.size(); i++) {
                Combatant actor;
                Npc npc;
                // Selected effects move each frame by moveX and moveY, used as a velocity
                // (targeted marks targets, heroes and enemies among them).
                if ((actor = (Combatant) battle.actorList.get(i)) instanceof Npc && (npc = (Npc) actor).selected) {
                    npc.posX += npc.moveX;
                    npc.posY += npc.moveY;
                }
                switch (actor.kind) {
                    case -20:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            Graphics layerGfx = canvas;
                            int alpha;
                            // duration must be nonzero or the division throws. With duration 10
                            // and elapsed 4, alpha is 102 fading in and 153 fading out. The clamps
                            // below also pin the value once elapsed runs past duration.
                            if (fx.flag) {
                                alpha = 255 * fx.elapsed / fx.duration;
                            } else {
                                alpha = 255 - 255 * fx.elapsed / fx.duration;
                            }
                            if (alpha < 5) {
                                alpha = 0;
                            }
                            if (alpha > 250) {
                                alpha = 255;
                            }
                            GameUtil.fillRectAlpha(layerGfx, fx.posX, fx.posY, fx.moveX, fx.moveY, fx.variant, alpha);
                            fx.elapsed++;
                            break;
                        }
                    case -18:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            canvas.setColor(16777215);
                            canvas.setClip(0, 0, 240, 320);
                            GameData.drawString(canvas, "闪避", fx.posX, fx.posY - fx.riseHeight, (byte) 0, battle.game.dodgeStyle, true, 20);
                            break;
                        }
                    case -14:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            battle.drawDigits(canvas, fx.amount, fx.posX, fx.posY - fx.riseHeight, 1, fx.variant);
                            break;
                        }
                    case -12:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            Graphics layerGfx = canvas;
                            BattleAssets battleAlias = battle;
                            if (fx != null) {
                                switch (fx.style) {
                                    case 3:
                                        // Only style 3 effects move and draw here, and only
                                        // while enemies remain.
                                        if (battleAlias.enemyList.size() > 0) {
                                            fx.timer += 2;
                                            if (!fx.flag) {
                                                fx.drawFrameEx(layerGfx, fx.posX, fx.posY, 0, fx.getFrame(), 0, fx.frames, 0, fx.originY);
                                            }
                                            // Drift is picked once, only while moveX is still 0
                                            // and flag is clear. A roll under 10 gives -5 and over
                                            // 90 gives 5. 10 to 19 and 30 to 39 give -3, 20 to 29
                                            // gives -6, 40 to 49 gives 3, 60 to 69 gives 4, and
                                            // anything else gives 6.
                                            if (fx.moveX == 0 && !fx.flag) {
                                                int roll;
                                                if ((roll = GameUtil.randomInt(0, 100)) < 10) {
                                                    fx.moveX = -5;
                                                } else if (roll > 90) {
                                                    fx.moveX = 5;
                                                } else if (roll < 20) {
                                                    fx.moveX = -3;
                                                } else if (roll < 30) {
                                                    fx.moveX = -6;
                                                } else if (roll < 40) {
                                                    fx.moveX = -3;
                                                } else if (roll < 50) {
                                                    fx.moveX = 3;
                                                } else if (roll >= 60 && roll < 70) {
                                                    fx.moveX = 4;
                                                } else {
                                                    fx.moveX = 6;
                                                }
                                            }
                                            fx.posX += fx.moveX;
                                            fx.posY += fx.moveY;
                                            // The effect is set to state 11 once it drifts more
                                            // than 18 px from owner. With flag set it also
                                            // switches once timer passes 15, which at 2 per frame
                                            // takes eight frames from 0.
                                            if (Math.abs(fx.posX - fx.owner) > 18) {
                                                fx.currentState = 11;
                                            }
                                            if (fx.flag && fx.timer > 15) {
                                                fx.currentState = 11;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case -11:
                        {
                            Npc fx = (Npc) battle.actorList.get(i);
                            canvas.setColor(16711680);
                            canvas.setClip(0, 0, 240, 320);
                            canvas.drawLine(fx.posX, fx.posY - fx.riseHeight, fx.posX + 1, fx.posY - fx.riseHeight);
                            break;
                        }
                    default:
                        actor.draw(canvas);
                        if (battle.battleState == 1) {
                            if (battle.active && battle.battleState != 3 && battle.battleState != 4 && battle.battleState != 0) {
                                switch (battle.cursorMode) {
                                    case 1:
                                        if (battle.enemyList.size() > 0 && actor.boosted && !actor.isControllable) {}
                                        break;
                                    case 2:
                                        if (battle.heroes.size() > 0 && actor.boosted && actor.isControllable) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    case 5:
                                        if (actor == battle.heroes.get(battle.heroes.selected) && !actor.turnDone) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    case 6:
                                        if (battle.heroes.size() > 0 && !actor.turnDone && actor == battle.heroes.get(battle.heroes.selected)) {
                                            battle.drawSelectionMarker(canvas, actor);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (battle.battleState == 2) {
                            switch (battle.cursorMode) {
                                case 1:
                                    if (battle.enemyList.size() > 0 && actor.boosted && !actor.isControllable) {}
                                    break;
                                case 2:
                                    if (battle.heroes.size() > 0 && actor.boosted && actor.isControllable) {
                                        battle.drawSelectionMarker(canvas, actor);
                                    }
                                    break;
                                case 5:
                                    if (actor == battle.heroes.get(battle.heroes.selected) && !actor.turnDone) {
                                        battle.drawSelectionMarker(canvas, actor);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
            Graphics layerGfx = canvas;
            BattleAssets battleAlias = battle;
            if (battle.active) {
                battleAlias.ringShown = false;
                switch (battleAlias.cursorMode) {
                    // cursorMode 4 lists the item list and 6 lists the current hero's skills. The
                    // same modes hide the status panel below.
                    case 0:
                        battleAlias.ringShown = true;
                        break;
                    case 4:
                        battleAlias.drawTextDialog(GameData.itemList, layerGfx, 2);
                        break;
                    case 6:
                        battleAlias.drawTextDialog(((Hero) battleAlias.heroes.get(battleAlias.heroes.selected)).playerData.skillList, layerGfx, 1);
                        break;
                    default:
                        break;
                }
            }
            // status panel of the current hero
            Graphics statusGfx = canvas;
            BattleAssets battleB = battle;
            if (battle.heroes != null && battleB.heroes.size() != 0 && battleB.active) {
                Hero hero = (Hero) battleB.heroes.get(battleB.heroes.selected);
                // The status panel is hidden in cursor modes 1, 4 and 6, while leaving the battle,
                // and for heroes with turnState 2. Under autoBattle it shows only when battleMode
                // is not 2 and scriptStep is 3.
                if (battleB.cursorMode != 1 && battleB.cursorMode != 4 && battleB.cursorMode != 6 && !battleB.game.transitioning && hero.turnState != 2
                        && (GameData.battleMode != 2 || !battleB.autoBattle) && (battleB.scriptStep == 3 || !battleB.autoBattle)) {
                    GameUtil.drawImageRegion(statusGfx, battleB.iconSheet, 5, 220, uiSpriteRects[0]);
                    // frameId counts from 1001, so 1001 selects sequence 0 and 1003 selects
                    // sequence 2.
                    battleB.faceAnim.setSequence(hero.linkedUnit.frameId - 1001, (byte) 0);
                    battleB.faceAnim.draw(statusGfx, 5 + uiSpriteRects[0][2] / 2 + 6, 220 + uiSpriteRects[0][3] - 12);
                    GameUtil.drawImageRegion(statusGfx, battleB.iconSheet, 13, 260, uiSpriteRects[1]);
                    // The two drawActionBar calls differ only in their last argument and straddle
                    // the frame images drawn between them. Both need ringShown, which only
                    // cursorMode 0 sets.
                    if (battleB.ringShown) {
                        battleB.drawActionBar(statusGfx, 5 + uiSpriteRects[0][2] + 10, 250, 130, 10, hero.command, hero.multiplier, true);
                    }
                    GameUtil.drawImageRegion(statusGfx, battleB.iconSheet, 5 + uiSpriteRects[0][2], 242, uiSpriteRects[2]);
                    GameUtil.drawImageRegion(statusGfx, battleB.iconSheet, 65, 273, uiSpriteRects[3]);
                    // Class icons start at index 8 in uiSpriteRects, one per value of getIndex.
                    GameUtil.drawImageRegion(statusGfx, battleB.iconSheet, 15, 290, uiSpriteRects[8 + hero.playerData.getIndex()]);
                    // Each number is drawn after its bar, which would otherwise cover it.
                    drawGauge(statusGfx, 105, 285, 80, hero.playerData.hp, hero.playerData.maxHp, true, false);
                    battleB.game.drawFraction(hero.playerData.hp, hero.playerData.maxHp, statusGfx, 110, 280, (byte) 3, 4, true, 16777215);
                    drawGauge(statusGfx, 100, 300, 60, hero.playerData.mp, hero.playerData.maxMp, false, false);
                    battleB.game.drawFraction(hero.playerData.mp, hero.playerData.maxMp, statusGfx, 105, 295, (byte) 3, 4, true, 16777215);
                    if (battleB.ringShown) {
                        battleB.drawActionBar(statusGfx, 5 + uiSpriteRects[0][2] + 10, 250, 130, 10, hero.command, hero.multiplier, false);
                    }
                }
            }
            canvas.setClip(0, 0, 240, 320);
            int topY = 10;
            int centerX = 120;
            Graphics barGfx = canvas;
            BattleAssets battleC = battle;
            // queued messages: show each for a while, then shift the queue
            if (queuedMessages.size() > 0) {
                // messageTimer ticks down each frame. At 1 the head message is dropped by shifting the
                // rest left, and the next one gets 12 frames. With messageTimer at 0 the queue is held
                // as it is.
                if (battleC.messageTimer > 1) {
                    battleC.messageTimer--;
                } else if (battleC.messageTimer == 1) {
                    if (queuedMessages.size() == 1) {
                        queuedMessages.clear();
                        battleC.messageTimer = 0;
                    } else {
                        for (int k = 0; k < queuedMessages.size() - 1; k++) {
                            queuedMessages.set(queuedMessages.get(k + 1), k);
                        }
                        queuedMessages.removeAt(queuedMessages.size() - 1);
                        battleC.messageTimer = 12;
                    }
                }
            }
            int totalWidth = 0;
            barGfx.setClip(0, 0, 240, 20);
            barGfx.setColor(0);
            ObjectList lines;
            // Queued messages take priority over shownMessages, and only the first of them is
            // drawn, centered at x 120.
            if (queuedMessages.size() == 0) {
                lines = shownMessages;
            } else {
                lines = queuedMessages;
            }
            if (battleC.battleState != 3) {
                for (int k = 0; k < lines.size(); k++) {
                    totalWidth += ((Combatant) lines.get(k)).spacing + 4;
                }
                // Entries are centered as one row: spacings of 40 and 56 give a total width of 104
                // and a start x of 68.
                int startX = (240 - totalWidth) / 2;
                int offsetX = 0;
                for (int k = 0; k < lines.size(); k++) {
                    Npc line = (Npc) lines.get(k);
                    if (battleC.battleState == 3) {
                        startX = 120 - line.height / 2;
                        if (20 < 60 + battleC.rowHeight * lines.size()) {
                            break;
                        }
                        offsetX = 0;
                    }
                    switch (line.kind) {
                        case 0:
                            barGfx.setClip(0, 0, 240, 320);
                            if (battleC.battleState == 3) {
                                GameData.drawString(barGfx, line.text, startX + offsetX, 10 + k * battleC.rowHeight + 1, (byte) 3, battleC.game.messageStyle, true, 68);
                                break;
                            }
                            // Blink: colorOn for 4 of every 10 frames (battleTime % 10 from 6 to
                            // 9), colorOff for the other 6.
                            if (battleTime % 10L > 5L) {
                                barGfx.setColor(line.colorOn);
                            } else {
                                barGfx.setColor(line.colorOff);
                            }
                            if (queuedMessages.size() > 0) {
                                GameData.drawString(barGfx, line.text, 120, 10 - battleC.rowHeight / 2 + 1, (byte) 3, battleC.game.messageStyle, true, 17);
                                break;
                            }
                            GameData.drawString(barGfx, line.text, startX + offsetX, 10 - battleC.rowHeight / 2 + 1, (byte) 3, battleC.game.messageStyle, true, 20);
                            break;
                        case 1:
                            GameUtil.drawImageRegion(barGfx, line.icon, startX + offsetX, 10 - line.height / 2, line.posX, line.posY, line.width, line.height);
                            break;
                        case 2:
                            {
                                int dy = 5;
                                if (battleC.battleState != 3) {
                                    dy = -5;
                                }
                                battleC.drawDigits(barGfx, line.posX, startX + offsetX, dy + 10 + k * battleC.rowHeight - battleC.rowHeight + 1, 0, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    offsetX += line.spacing + 4;
                    if (queuedMessages.size() > 0) {
                        break;
                    }
                }
            }
            int barLeft = 170;
            int barTop = 150;
            int barWidth = 75;
            int barHeight = 45;
            Graphics labelGfx = canvas;
            BattleAssets battleD = battle;
            // result panel
            if (battle.battleState == 3) {
                // The star image is loaded on first use and kept in GameData for later frames.
                if (GameData.starImage == null) {
                    GameData.starImage = GameUtil.loadImage("/UI/star.png");
                }
                drawDialogFrame(labelGfx, 45, 75, 150, 170);
                GameUtil.drawImageRegion(labelGfx, barImage, 120 - barRects[0][2] / 2, 85, barRects[0]);
                // rowY starts below the title strip: 10 + 21 + 12 = 43, so the first row sits at y
                // 118.
                int rowY = 10 + (barRects[0][3] + 12);
                switch (battleD.resultStep) {
                    case 1:
                        for (int k = 0; k < battleD.heroes.size(); k++) {
                            GameData.font.drawString(labelGfx, ((Hero) battleD.heroes.get(k)).linkedUnit.name, 75, rowY + 75, (byte) 4, battleD.game.nameStyle,
                                    false, 20);
                            GameData.drawValue(labelGfx, ((Hero) battleD.heroes.get(k)).expGain, 135, rowY + 75 + 5, (byte) 0, (byte) 0, 4, false,
                                    0);
                            rowY += 20;
                        }
                        rowY += 10;
                        GameData.drawDivider(labelGfx, 120, rowY + 75);
                        battleD.game.drawGold(labelGfx, 75, rowY + 75 + 10, battleD.goldReward);
                        break;
                    case 2:
                        {
                            battleD.game.drawItemList(labelGfx, battleD.dropItems, 4, 120, rowY + 75, 70, 0, 320);
                            break;
                        }
                    case 3:
                        for (int k = 0; k < shownMessages.size(); k++) {
                            GameData.drawString(labelGfx, ((Npc) shownMessages.get(k)).text, 120, rowY + 75, (byte) 4, battleD.game.resultStyle, true, 3);
                            rowY += 20;
                        }
                        break;
                    case 4:
                        for (int k = 0; k < shownMessages.size(); k++) {
                            GameData.drawString(labelGfx, ((Npc) shownMessages.get(k)).text, 75, rowY + 75, (byte) 4, battleD.game.resultStyle, true, 0);
                            rowY += 20;
                        }
                        break;
                    default:
                        break;
                }
                GameData.drawCommandBar(labelGfx, 55, 222, 0);
            }
            // flash overlay, its strength depends on the remaining frames
            if (battle.flashFrames > 0) {
                fillColor = flashColor;
                // Remaining frames map to strength: 6 gives 127, 5 and 4 give 63, and 2 and 1 give
                // 255. At 3 a plain white fill is drawn below instead. Above 6 the previous
                // alphaLevel is kept.
                switch (battle.flashFrames) {
                    case 1:
                        alphaLevel = 255;
                        break;
                    case 2:
                        alphaLevel = 255;
                        break;
                    case 3:
                        alphaLevel = 127;
                        break;
                    case 4:
                        alphaLevel = 63;
                        break;
                    case 5:
                        alphaLevel = 63;
                        break;
                    case 6:
                        alphaLevel = 127;
                        break;
                    default:
                        break;
                }
                // With slowFlash the countdown steps only on even battleTime, so the flash lasts
                // about twice as long.
                if (!battle.slowFlash) {
                    battle.flashFrames--;
                } else if (battleTime % 2L == 0L) {
                    battle.flashFrames--;
                    damageTable = null;
                }
                canvas.setClip(0, 0, 240, 320);
                if (battle.flashFrames == 3) {
                    canvas.setColor(16777215);
                    canvas.fillRect(0, 0, 240, 286);
                } else {
                    drawStripes(null, canvas, 0, 0, 240, 286);
                }
            }
            // One-frame flashes: each flag is cleared right after drawing, so it must be set again
            // for every frame it should show.
            if (battle.whiteFlash) {
                canvas.setClip(0, 20, 240, 266);
                canvas.setColor(16777215);
                canvas.fillRect(0, 20, 240, 266);
                battle.whiteFlash = false;
            }
            if (battle.redFlash) {
                GameUtil.fillRectAlpha(canvas, 0, 20, 240, 266, 16711680, 100);
                battle.redFlash = false;
            }
            canvas.setColor(16777215);
            canvas.setClip(0, 0, 240, 320);
            if (battle.fading) {
                battle.drawFadeStep(canvas, 20, 0, 2, true);
            }
        }
        // Once the exit path switches gameState to 4, the fallen-unit updates below are skipped.
        if (game.transitioning) {
            GameData.gameState = 4;
            GameData.screen.reset();
            return;
        }
        // Enemies and heroes are passed opposite signs, -8 and 8.
        for (int i = 0; i < this.enemyList.size(); i++) {
            updateEnemyHit((BattleActor) this.enemyList.get(i), -8);
        }
        for (int i = 0; i < heroes.size(); i++) {
            updateHeroHit((Hero) heroes.get(i), 8);
        }
    }

    private void drawSelectionMarker(Graphics graphics, Combatant actor) {
        if (heroes.size() <= 0) {
            return;
        }
        // The marker sits 20 px left of the sprite's half width. Subtracting battleTime % 4 - 2
        // makes it bob by 2, 1, 0 and -1 px over four frames.
        int x = actor.posX - actor.getWidth(0) / 2 - 20;
        int y = actor.posY - actor.getHeight(0) / 2;
        GameUtil.drawImageRegion(graphics, GameData.uiImage, x - ((int) (battleTime % 4L) - 2), y, GameData.layoutTable[13]);
    }

    /**
     * Precondition: when fadeSteps is nonzero it must not exceed total, or step becomes 0 and 255 /
     * step throws. With total 20 and fadeSteps 4, step is 5, giving alpha 51 fading in or 204
     * otherwise. A fadeSteps of 0 falls back to step 5.
     */
    private void drawFadeStep(Graphics graphics, int total, int value, int interval, boolean fadeIn) {
        fillColor = value;
        if (battleTime % interval == 0L) {
            damageTable = null;
            int step;
            if (fadeSteps != 0) {
                step = total / fadeSteps;
            } else {
                step = 5;
            }
            if (fadeIn) {
                alphaLevel = 255 / step;
            } else {
                alphaLevel = (step - 1) * 255 / step;
            }
            // fadeSteps drops once every interval frames. Only the step after it reaches 0 clears
            // fading, so the lock outlasts the countdown by one interval.
            if (fadeSteps > 0) {
                fadeSteps--;
            } else {
                fading = false;
            }
        }
        drawStripes(null, graphics, 0, 0, 240, 320);
    }

    /**
     * 用半透明的填充色逐两行绘制240像素宽的横条。
     */
    private static void drawStripes(int[] stripes, Graphics g, int x, int y, int w, int h){
        // With no buffer given, a 240 by 2 pixel block is built in the fill color, with
        // alphaLevel inverted (255 - alphaLevel) as its alpha byte: 255 draws nothing, 63 draws
        // at 192. A supplied buffer is used as is and must hold at least 480 values, since rows
        // are read with a scan length of 240.
        int alpha = alphaLevel;
        int color = fillColor;
        int[] buffer;
        if (stripes != null)
        {
            buffer = stripes;
        } else
        {
            bufferHeight = 240;
            buffer = new int[240 << 1];
            if (alpha <= 255)
            {
                alpha ^= 0xffffffff;
            }
            int argb = alpha << 24 | color;
            for (int i = 0; i < buffer.length; i++)
            {
                buffer[i] = argb;
            }
        }
        // Draws h / 2 bands of two rows each, so an odd h leaves its last row undrawn.
        for (int i = 0; i < h / 2; i++)
        {
            GameUtil.drawRGB(g, buffer, 0, 0 + (i << 1), 240, 2, true);
        }

    }

    /**
     * 战斗结束后的结算流程：经验、升级信息与掉落物分页显示。
     */
    private void updateResults(KeyState keys){
        // Runs only in the result state (3). Steps advance on a confirm key after more than 4
        // frames, or on their own after more than 12. The order is 1 (level lines), 3 (texts), 4,
        // then 2 (drops), and any step with nothing to show is skipped.
        if (battleState != 3)
        {
            return;
        }
        if (resultStep == 0)
        {
            for (int i = 0; i < heroes.size(); i++)
            {
                Hero hero;
                // A fallen hero's gain is zeroed before it is shown, so step 1 also asks getLines
                // for a gain of 0.
                if ((hero = (Hero)heroes.get(i)).currentState == 8)
                {
                    hero.expGain = 0;
                }
                showMessage(false, (new StringBuffer()).append(hero.playerData.name).append(" \u7ECF\u9A8C + ").append(hero.expGain).toString(), 0xffffff, 0xffffff);
            }

            resultStep = 1;
            battleTime = 0L;
            // The first page ends at index pageStart + pageSize, clipped to the last item. With no
            // drops, pageEnd becomes -1.
            dropItems.firstShown = 0;
            dropItems.pageSize = 5;
            dropItems.lastShown = dropItems.firstShown + dropItems.pageSize;
            if (dropItems.lastShown >= dropItems.size())
            {
                dropItems.lastShown = dropItems.size() - 1;
            }
        }
        if (keys.isNewlyPressed(12320) && battleTime > 4L || battleTime > 12L)
        {
            switch (resultStep)
            {
            case 1: // '\001'
            {
                shownMessages.clear();
                for (int k = 0; k < heroes.size(); k++)
                {
                    Hero hero1 = (Hero)heroes.get(k);
                    hero1.playerData.messages.clear();
                    ObjectList lines;
                    if ((lines = hero1.playerData.gainExp(hero1.expGain)) != null)
                    {
                        for (int m = 0; m < lines.size(); m++)
                        {
                            String s2;
                            if ((s2 = (String)lines.get(m)) != null)
                            {
                                showMessage(false, s2, 0xffffff, 0xffffff);
                            }
                        }

                    }
                }

                // These lines stay on screen until the next advance, then the texts follow.
                if (shownMessages.size() > 0)
                {
                    battleTime = 0L;
                    resultStep = 3;
                    return;
                }
                if (showLevelUpTexts())
                {
                    resultStep = 4;
                    return;
                }
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                exitFight();
                return;
            }

            case 2: // '\002'
                // Later pages span pageSize items. With 12 drops, the pages run 0 to 5, then 5 to
                // 9, then 10 to 11. The next advance exits because 11 + 1 is not below 12.
                if (dropItems.lastShown + 1 < dropItems.size())
                {
                    dropItems.firstShown += dropItems.pageSize;
                    dropItems.lastShown = dropItems.firstShown + dropItems.pageSize - 1;
                    if (dropItems.lastShown >= dropItems.size())
                    {
                        dropItems.lastShown = dropItems.size() - 1;
                    }
                    return;
                }
                // Last page reached, so this falls through to exitFight.
                break;

            case 3: // '\003'
                if (showLevelUpTexts())
                {
                    resultStep = 4;
                    battleTime = 0L;
                    return;
                }
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                exitFight();
                return;

            case 4: // '\004'
                if (dropItems.size() > 0)
                {
                    resultStep = 2;
                    battleTime = 0L;
                    return;
                }
                // No drops, so this falls through to exitFight.
                break;

            default:
                return;
            }
            exitFight();
        }
    }

    /**
     * Clears the message list and gathers the texts of the first hero that has any, headed once by
     * its name. On success, heroes.selected points at that hero and the step timer restarts. Later
     * heroes are not visited in the same call.
     */
    private boolean showLevelUpTexts(){
        shownMessages.clear();
        heroes.selected = 0;
        for (int i = 0; i < heroes.size(); i++)
        {
            Hero hero;
            String as[];
            if ((as = (hero = (Hero)heroes.get(i)).playerData.checkLevelUps()) != null)
            {
                for (int j = 0; j < as.length; j++)
                {
                    if (as[j] != null)
                    {
                        if (shownMessages.size() == 0)
                        {
                            showActorName(false, hero);
                        }
                        showMessage(false, as[j], 0xffffff, 0xffffff);
                    }
                }

            }
            if (shownMessages.size() > 0)
            {
                heroes.selected = i;
                battleTime = 0L;
                return true;
            }
        }

        return false;
    }

    /**
     * Leaves the result screen. Fallen heroes stand again with 1 health, each drop's two stored
     * values go to GameData.addToBag, and the state moves to exit (7).
     */
    private void exitFight(){
        System.out.println("readyExitFight()");
        resultStep = 0;
        for (int i = 0; i < heroes.size(); i++)
        {
            Hero hero;
            (hero = (Hero)heroes.get(i)).linkedUnit.status = (byte)hero.ailment;
            if (hero.currentState == 8)
            {
                hero.setState(0);
                hero.playerData.health = 1;
            }
        }

        for (int j = 0; j < dropItems.size(); j++)
        {
            GameData.addToBag(((int[])dropItems.get(j))[0], ((int[])dropItems.get(j))[1]);
        }

        shownMessages.clear();
        leaving = true;
        battleState = 7;
        battleTime = 0L;
        shownMessages.clear();
    }

    private void showLevelInfo(Combatant actor){
        shownMessages.clear();
        showMessage(false, (new StringBuffer()).append("\u7B49\u7EA7").append(actor.linkedUnit.level).toString(), 0xffffff, 0xffffff);
        showActorName(false, actor);
    }

    private void showActorName(boolean flag, Combatant actor){
        showMessage(false, actor.linkedUnit.name, 0xffffff, 0xffffff);
    }

    /**
     * Shows the number in the shared message box at (240, 310) and queues an entry with no text.
     */
    private void showNumber(int value){
        shownMessages.clear();
        GameData.messageBox.show(GameData.messageIcon, 3, (new StringBuffer()).append(value).append("").toString());
        GameData.messageBox.move(240, 310);
        queueMessage(false, null, 3, null, 0, 0, 3, 0, 0, 0xffffff, 0xfffffff);
    }

    /**
     * The text width in font styles 0 and 3 is measured on each call, the style 3 width also as
     * the entry's spacing in the top row, so every entry carries its own size.
     */
    private void showMessage(boolean queued, String msg, int color1, int color2){
        queueMessage(queued, msg, 0, null, GameData.font.measureWidth(msg, (byte)0), 0, 0, GameData.font.measureWidth(msg, (byte)3), GameData.font.measureWidth(msg, (byte)3), color1, color2);
    }

    /**
     * When queued is set, the entry goes to queuedMessages and starts a 12 frame messageTimer. Otherwise it
     * joins the shown message list.
     */
    private void queueMessage(boolean queued, String text, int kind, Image icon, int x, int y, int width, int height, int spacing, int color1, int color2){
        Npc line;
        (line = new Npc(null)).kind = kind;
        line.posX = x;
        line.posY = y;
        line.text = text;
        line.homeX = 0;
        line.width = width;
        line.height = height;
        line.spacing = spacing;
        line.icon = null;
        line.colorOn = color1;
        line.colorOff = color2;
        line.pinned = false;
        if (queued)
        {
            queuedMessages.add(line);
            messageTimer = 12;
            return;
        }
        shownMessages.add(line);
    }

    /**
     * 效果3：按单位的数量生成特效对象，第一个额外生成一个主特效
     */
    public final void spawnEffectCopies(BattleActor battleActor, int style){
        // Only style 3 spawns anything. Since count / count is 1, each effect gets startY -(count
        // - 1) and moveY i. The first pass adds a leader and repeats i = 0, so count units give
        // count + 1 effects. For example, count 3 gives startY -2 for all and moveY 0, 0, 1, 2. A
        // count of 0 spawns none, so the division is never reached.
        switch (style)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            return;

        case 3: // '\003'
        {
            int count = battleActor.frameLength(0);
            boolean leaderAdded = false;
            for (int i = 0; i < count; i++)
            {
                Npc copy;
                (copy = new Npc(battleActor.getSprite(), battleActor.posX, battleActor.posY)).kind = -12;
                copy.startX = 0;
                copy.startY = -count / count * (count - 1);
                copy.moveX = 0;
                copy.moveY = i * count / count;
                copy.accelX = 0;
                copy.accelY = 0;
                copy.homeY = battleActor.homeY;
                copy.isFlying = battleActor.isFlying;
                copy.style = style;
                copy.owner = enemyList.indexOf(battleActor);
                if (!leaderAdded)
                {
                    copy.leader = true;
                    leaderAdded = true;
                    i--;
                }
                effectList.add(copy);
                actorList.add(copy);
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Units tick before the state machine runs. While the game is scripted or transitioning, only
     * effects update and battleTime does not advance.
     */
    public final void update(KeyState keys){
        // Auto modes stop the sound player on any frame where it is playing.
        if ((autoBattle || autoPlay) && !GameData.soundPlayer.isStopped())
        {
            GameData.soundPlayer.stop();
        }
        if (exiting)
        {
            return;
        }
        GameData.messageBox.flush();
        tickUnits(enemyList);
        tickUnits(heroes);
        if (!game.scriptRunning && !game.transitioning)
        {
            switch (battleState)
            {
            case 0: // '\0' 入场
                // Unlike the other states, entry checks for frame 0 to fire its screen effect.
                if (battleTime == 0L)
                {
                    game.startTransition(16, 0, 0, true);
                }
                // Waits for the effect to end. Auto battle then goes to state 2, otherwise the
                // hero turn opens (5).
                if (!game.pending)
                {
                    if (autoBattle)
                    {
                        battleState = 2;
                        break;
                    }
                    battleState = 5;
                }
                break;

            case 1: // '\001' 战斗进行中
            {
                // 只有全员倒下时才会走到最后一个单位
                for (int i = 0; i < heroes.size() && ((Hero)heroes.get(i)).currentState == 8; i++)
                {
                    if (i == heroes.size() - 1)
                    {
                        // Whole party down and no revive: the pending bonus is dropped and the
                        // game is handed turn 0.
                        if (!canRevive)
                        {
                            if (shaking)
                            {
                                shaking = false;
                                shakeX = 0;
                                shakeY = 0;
                            }
                            game.startTurn(0);
                        } else
                        {
                            // Revive: every hero is restored from its stored values, cleared of
                            // statuses and set back to state 0, then both sides are reset.
                            for (int i1 = 0; i1 < heroes.size(); i1++)
                            {
                                Hero hero1;
                                (hero1 = (Hero)heroes.get(i1)).playerData.health = hero1.playerData.hp;
                                hero1.playerData.energy = hero1.playerData.mp;
                                hero1.incomingDamage = 0;
                                hero1.usingItem = true;
                                // usingItem is held true only around showHitEffect.
                                showHitEffect(hero1, i1, hero1, 0);
                                hero1.usingItem = false;
                                hero1.currentState = 0;
                                shownMessages.clear();
                                hero1.hiddenBySkill = false;
                                hero1.setState(0);
                                hero1.ailment = 7;
                                cursorMode = 5;
                                hero1.turnDone = false;
                                hero1.ailment = 7;
                                hero1.statusShown = false;
                                hero1.showBubble = false;
                                hero1.attackBonus = 0;
                                hero1.defenseBonus = 0;
                                hero1.agilityBonus = 0;
                                if (((Hero2)hero1.linkedUnit).getEquipped(0) == 119 || ((Hero2)hero1.linkedUnit).getEquipped(0) == 115)
                                {
                                    queueBuff(new int[] {
                                        1, 1, 1, 100, 10
                                    }, 1, (Combatant)heroes.get(i1), 500000);
                                }
                            }

                            active = true;
                            resetUnits(heroes);
                            resetUnits(enemyList);
                            faceAnim.setSequence(((Combatant)heroes.get(0)).linkedUnit.frameId - 1001, (byte)0);
                            // Spawned effects go to state 11 and leave the action queue, so they
                            // no longer act after the revive.
                            for (int j1 = 0; j1 < effectList.size(); j1++)
                            {
                                Npc npc = (Npc)effectList.get(j1);
                                npc.currentState = 11;
                                actorList.remove(npc);
                            }

                            whiteFlash = false;
                            dimmed = false;
                            canRevive = false;
                            flashColor = 16777215;
                            // A running flashFrames is kept. Only an idle one is set to 6 frames.
                            if (flashFrames == 0)
                            {
                                flashFrames = 6;
                            }
                            slowFlash = false;
                        }
                    }
                }

                updateEnemyTurn();
                handleBattleInput(keys);
                // With no enemies left, the battle goes to the result state at step 0 with its
                // queues cleared.
                if (enemyList.size() <= 0)
                {
                    shakeHeld = false;
                    battleState = 3;
                    resultStep = 0;
                    battleTime = 0L;
                    dimmed = false;
                    whiteFlash = false;
                    flashFrames = 0;
                    shownMessages.clear();
                    queuedMessages.clear();
                    resetUnits(heroes);
                }
                break;
            }

            case 2: // '\002' 自动战斗
                for (int j = 0; j < heroes.size(); j++)
                {
                    updateHeroHit((Hero)heroes.get(j), 6);
                }

                for (int k = 0; k < enemyList.size(); k++)
                {
                    updateEnemyHit((BattleActor)enemyList.get(k), -8);
                }

                // Phase 1 runs the current unit's action. Phase 2 waits until no unfinished action
                // is in state 6. Phase 3 routes the hero's input by cursorMode.
                switch (scriptStep)
                {
                case 1: // '\001'
                    if (scriptHeroActs)
                    {
                        dispatchHeroAction((Hero)heroes.get(heroes.selected));
                        break;
                    }
                    dispatchEnemyAction((BattleActor)enemyList.get(enemyList.selected));
                    // The enemy's action ends once its turn is done (turnDone).
                    if (((BattleActor)enemyList.get(enemyList.selected)).turnDone)
                    {
                        scriptStep = 0;
                    }
                    break;

                case 2: // '\002'
                {
                    boolean flag1 = true;
                    for (int l = 0; l < actorList.size(); l++)
                    {
                        Combatant combatant;
                        if (!(combatant = (Combatant)actorList.get(l)).finished && combatant.currentState == 6)
                        {
                            flag1 = false;
                            break;
                        }
                    }

                    if (flag1)
                    {
                        scriptStep = 0;
                    }
                    break;
                }

                case 3: // '\003'
                {
                    Hero hero2 = (Hero)heroes.get(heroes.selected);
                    switch (cursorMode)
                    {
                    case 0: // '\0'
                        handleCommandRing(hero2, keys);
                        break;

                    case 1: // '\001'
                        handleEnemyTarget(hero2, keys);
                        break;

                    case 2: // '\002'
                        handleAllyTarget(hero2, keys);
                        break;

                    case 4: // '\004'
                        handleListMenu(GameData.itemList, hero2, keys);
                        break;

                    case 5: // '\005'
                        handleHeroSelect(hero2, keys);
                        break;

                    case 6: // '\006'
                        handleListMenu(hero2.playerData.skillList, hero2, keys);
                        break;

                    default:
                        break;
                    }
                    break;
                }

                default:
                    break;
                }
                // With no step pending and no enemy left, the fight state goes on to the results.
                if (scriptStep == 0 && enemyList.size() <= 0)
                    battleState = 1;
                break;

            case 3: // '\003' 结算
                updateResults(keys);
                break;

            case 4: // '\004' 淡出后切换场景
                if (battleTime == 1L)
                {
                    // Starts an 18 step fade. The scene changes once fadeSteps has dropped to 1 or
                    // below.
                    fadeSteps = 18;
                    fading = true;
                    break;
                }
                if (battleTime > 1L && fadeSteps <= 1)
                {
                    // reset() runs before the scene change. exiting then keeps this state
                    // from running again.
                    reset();
                    exiting = true;
                    leaving = false;
                    fading = false;
                    damageTable = null;
                    fillColor = 16777215;
                    alphaLevel = 127;
                    battleState = 7;
                    game.changeScene(38);
                    keys.reset();
                    return;
                }
                break;

            case 5: // '\005' 我方回合开始
            {
                // Waits 5 frames before acting, or 15 if any hero's ailment is not 7. The
                // scan stops at that hero, so only heroes before it can set the animation flag.
                int j1 = 5;
                boolean flag2 = false;
                for (int i2 = 0; i2 < heroes.size(); i2++)
                {
                    if (((Hero)heroes.get(i2)).ailment != 7)
                    {
                        j1 = 15;
                        break;
                    }
                    if (((Hero)heroes.get(i2)).buffTicks != null)
                    {
                        flag2 = true;
                    }
                }

                // First frame of the turn: clears the enemies' turn marks, resets the heroes and
                // advances each hero's action.
                if (battleTime == 1L)
                {
                    shownMessages.clear();
                    showMessage(false, "\u6211\u65B9\u884C\u52A8", 0xffffff, 0xffffff);
                    for (int k2 = 0; k2 < enemyList.size(); k2++)
                    {
                        BattleActor battleactor;
                        (battleactor = (BattleActor)enemyList.get(k2)).turnState = 0;
                        battleactor.turnDone = false;
                    }

                    cursorMode = 5;
                    resetUnits(heroes);
                    for (int k3 = 0; k3 < heroes.size(); k3++)
                    {
                        tickAilment((Combatant)heroes.get(k3));
                    }

                    selectFirstReady();
                    break;
                }
                if (battleTime == j1)
                {
                    if (flag2)
                    {
                        tickBuffs(heroes);
                        selectFirstReady();
                    }
                    for (int l2 = 0; l2 < enemyList.size(); l2++)
                    {
                        BattleActor battleactor1;
                        // Enemies of type 3001 cycle patternIndex through 0 to patterns.size().
                        // The extra value, size, turns the enemy to stone (stateId 99). With 3
                        // patterns, values 0, 1 and 2 use a pattern, 3 is stone, then the cycle
                        // returns to 0.
                        if ((battleactor1 = (BattleActor)enemyList.get(l2)).enemy.frameId == 3001)
                        {
                            if (battleactor1.patternIndex == battleactor1.enemy.skillList.size())
                            {
                                shownMessages.clear();
                                GameData.messageBox.add((new StringBuffer()).append(battleactor1.enemy.name).append("\u53D8\u6210\u4E86\u77F3\u50CF").toString(), 15, true);
                                battleactor1.defending = true;
                                battleactor1.stateId = 99;
                            } else
                            {
                                battleactor1.stateId = 0;
                                battleactor1.enemy.skillList.selected = battleactor1.patternIndex;
                                // The pattern's first value is checked as an event flag. When it
                                // is set, the enemy faces the last actor that is targeted.
                                battleactor1.actionId = ((int[])battleactor1.enemy.skillList.get(battleactor1.enemy.skillList.selected))[0];
                                if (GameData.eventFlags.getState(battleactor1.actionId) == 1)
                                {
                                    pickHeroTargets(1);
                                    for (int i4 = 0; i4 < heroes.size(); i4++)
                                    {
                                        if (((Combatant)heroes.get(i4)).targeted)
                                        {
                                            battleactor1.facedHero = i4;
                                        }
                                    }

                                    shownMessages.clear();
                                    GameData.messageBox.add((new StringBuffer()).append(battleactor1.enemy.name).append("\u9762\u5411").append(((Hero)heroes.get(battleactor1.facedHero)).playerData.name).toString(), 15, true);
                                } else
                                {
                                    battleactor1.facedHero = -1;
                                }
                            }
                            battleactor1.patternIndex = (battleactor1.patternIndex + 1) % (battleactor1.enemy.skillList.size() + 1);
                        }
                    }

                    break;
                }
                // After the wait, any actor with ailment 9 sends the battle to state 8
                // first. Otherwise the fight state starts with active true.
                if (battleTime > j1)
                {
                    for (int j2 = 0; j2 < heroes.size(); j2++)
                    {
                        Combatant combatant1;
                        if ((combatant1 = (Combatant)heroes.get(j2)).ailment == 9)
                        {
                            battleState = 8;
                            battleTime = 0L;
                            active = true;
                            combatant1.turnState = 0;
                            heroes.selected = 0;
                            faceAnim.setSequence(((Combatant)heroes.get(0)).linkedUnit.frameId - 1001, (byte)0);
                            return;
                        }
                    }

                    battleState = 1;
                    for (int k1 = 0; k1 < heroes.size(); k1++)
                    {
                        ((Hero)heroes.get(k1)).moveDirY = 1;
                    }

                    active = true;
                    faceAnim.setSequence(((Combatant)heroes.get(0)).linkedUnit.frameId - 1001, (byte)0);
                    battleTime = 0L;
                    shownMessages.clear();
                }
                break;
            }

            case 6: // '\006' 敌方回合开始
            {
                // The enemy turn waits 5 frames, or 20 if any enemy's ailment is not 7.
                int l1 = 5;
                for (int i3 = 0; i3 < enemyList.size(); i3++)
                {
                    if (((BattleActor)enemyList.get(i3)).ailment != 7)
                    {
                        l1 = 20;
                        break;
                    }
                }

                if (battleTime == 1L)
                {
                    shownMessages.clear();
                    showMessage(false, "\u654C\u4EBA\u884C\u52A8", 0xffffff, 0xffffff);
                    for (int j3 = 0; j3 < heroes.size(); j3++)
                    {
                        Hero hero4;
                        if ((hero4 = (Hero)heroes.get(j3)).currentState != 8)
                        {
                            hero4.turnDone = false;
                            hero4.turnState = 0;
                            cursorMode = 5;
                            heroes.selected = 0;
                        }
                    }

                    resetUnits(enemyList);
                    for (int k4 = 0; k4 < enemyList.size(); k4++)
                    {
                        tickAilment((BattleActor)enemyList.get(k4));
                    }

                    tickBuffs(enemyList);
                    break;
                }
                // active is false while the enemy side acts in the fight state.
                if (battleTime != l1 && battleTime > l1)
                {
                    battleState = 1;
                    battleTime = 0L;
                    active = false;
                }
                break;
            }

            case 7: // '\007' 退出战斗
                if (battleTime == 1L)
                {
                    game.startTransition(16, 0, 0, false);
                }
                // Calls finish(10) once the effect is within 6 frames of its end. finish sets
                // exiting, so update stops after the first call.
                if (game.transitionTime + 6 > game.transitionLength)
                {
                    finish(10);
                }
                break;

            case 8: // '\b' 混乱单位的行动
                if (active)
                {
                    if (heroes.selected < heroes.size())
                    {
                        Combatant combatant2 = (Combatant)heroes.get(heroes.selected);
                        switch (combatant2.turnState)
                        {
                        case 0: // '\0'
                        {
                            ObjectList list;
                            // Controllable units pick targets among the heroes, others among the
                            // enemies.
                            if (combatant2.isControllable)
                            {
                                list = heroes;
                            } else
                            {
                                list = enemyList;
                            }
                            if (combatant2.ailment == 9 && combatant2.currentState != 8)
                            {
                                // 随机向前或向后寻找一个未倒下的目标
                                list.allyTarget = list.selected;
                                // Each direction has a 50% chance. The search wraps at both ends
                                // and stops back at the unit itself when every other member is
                                // down.
                                if (GameUtil.randomInt(0, 100) < 50)
                                {
                                    list.allyTarget = --list.allyTarget < 0 ? list.size() - 1 : list.allyTarget;
                                    while (list.allyTarget != list.selected && ((Combatant)list.get(list.allyTarget)).currentState == 8)
                                    {
                                        list.allyTarget = --list.allyTarget < 0 ? list.size() - 1 : list.allyTarget;
                                    }
                                } else
                                {
                                    list.allyTarget = ++list.allyTarget > list.size() - 1 ? 0 : list.allyTarget;
                                    while (list.allyTarget != list.selected && ((Combatant)list.get(list.allyTarget)).currentState == 8)
                                    {
                                        list.allyTarget = ++list.allyTarget > list.size() - 1 ? 0 : list.allyTarget;
                                    }
                                }
                                // No other standing member: the turn ends without an attack.
                                if (list.selected == list.allyTarget)
                                {
                                    battleState = 1;
                                    combatant2.actionTimer = 0;
                                    endTurn(list);
                                    break;
                                }
                                combatant2.actionType = 1;
                                shownMessages.clear();
                                combatant2.turnState = 2;
                                combatant2.actionTimer = 0;
                                endTurn(list);
                                break;
                            }
                            // Units that do not meet the condition are passed by moving list.index
                            // on. After the last one, the fight state resumes.
                            if (list.selected < list.size() - 1)
                            {
                                list.selected++;
                                break;
                            }
                            battleState = 1;
                            combatant2.actionTimer = 0;
                            endTurn(list);
                            break;
                        }

                        case 1: // '\001'
                            if (heroes.selected < heroes.size())
                            {
                                heroes.selected++;
                                break;
                            }
                            battleState = 1;
                            heroes.selected = 0;
                            cursorMode = 5;
                            break;

                        case 2: // '\002'
                            runPlainAttack(combatant2);
                            break;

                        default:
                            break;
                        }
                        break;
                    }
                    // Past the last hero: leaves state 8 and restarts from the first hero.
                    shownMessages.clear();
                    heroes.selected = 0;
                    battleState = 1;
                    return;
                }
                break;

            default:
                break;
            }
            updateEffects();
            battleTime += 1L;
            return;
        }
        updateEffects();
    }

    /**
     * Timers stop and exiting is set before the scene change, then reset() runs.
     */
    public final void finish(int targetScene)
    {
        battleTime = 0L;
        exiting = true;
        dimmed = false;
        game.changeScene(targetScene);
        reset();
    }

   private void drawActionBar(Graphics g, int xStart, int yStart, int xEnd, int width, int command, int expectedCommand, boolean stripOnly) {
      short barY = barRects[1][3];
      if (stripOnly) {
         // Example with barRects[1] = {3, 23, 73, 25}: a 57-wide white strip 25 high, filled black
         // from y 252 for 21 rows. That leaves a 2 px white border top and bottom. The end cap is
         // then drawn at x + 57.
         GameUtil.fillRect(g, xStart, 250, 130 - barRects[1][2], barY, 16777215);
         GameUtil.fillRect(g, xStart, 252, 130 - barRects[1][2], barY - 4, 0);
         GameUtil.drawImageRegion(g, barImage, xStart + 130 - barRects[1][2], 250, barRects[1]);
      } else {
         int midX = xStart + 65;
         // The five commands form a ring around the selected one. Slots at ±32 use frames 12..16
         // and slots at ±21 use frames 17..21. Example: selection 0 shows 15 and 14 outside and 21
         // and 18 inside.
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 32 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[12 + (command + 3) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 32 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[12 + (command + 2) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 21 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[17 + (command + 4) % 5]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 21 - uiSpriteRects[12][2] / 2, 250 + barY / 2 - uiSpriteRects[12][3] / 2, uiSpriteRects[17 + (command + 1) % 5]);
         Image centerImage;
         if (this.autoBattle) {
            if (expectedCommand == command) {
               if (command == 4) {
                  centerImage = GameData.blankImage;
               } else {
                  centerImage = this.fightMenuImage;
               }
            } else if (command == 4) {
               centerImage = this.greyShopImage;
            } else {
               centerImage = this.greyMenuImage;
            }
         } else if (command == 4) {
            centerImage = GameData.blankImage;
         } else {
            centerImage = this.fightMenuImage;
         }

         // Command 4 uses layoutTable[19], unless greyShopImage is drawn whole. commandRects
         // covers commands 0..3.
         if (command == 4) {
            if (centerImage == this.greyShopImage) {
               GameUtil.drawImage(g, centerImage, midX - centerImage.getWidth() / 2, 250 + barY / 2 - centerImage.getHeight() / 2);
            } else {
               GameUtil.drawImageRegion(g, centerImage, midX - GameData.layoutTable[19][2] / 2, 250 + barY / 2 - GameData.layoutTable[19][3] / 2, GameData.layoutTable[19]);
            }
         } else if (command == 5) {
            GameUtil.drawImageRegion(g, centerImage, midX - commandRects[0][2] / 2, 250 + barY / 2 - commandRects[0][3] / 2, commandRects[0]);
         } else {
            GameUtil.drawImageRegion(g, centerImage, midX - commandRects[0][2] / 2, 250 + barY / 2 - commandRects[0][3] / 2, commandRects[command]);
         }

         // The arrows sway every 3 ticks, with a 6-tick period. The right arrow subtracts the
         // offset, so both arrows move outward together.
         int flickerX = GameData.frameTick % 6 < 3 ? -3 : -5;
         GameUtil.drawImageRegion(g, this.iconSheet, midX - 43 - uiSpriteRects[22][2] / 2 + flickerX, 250 + barY / 2 - uiSpriteRects[22][3] / 2 - 2, uiSpriteRects[22]);
         GameUtil.drawImageRegion(g, this.iconSheet, midX + 43 - uiSpriteRects[22][2] / 2 - flickerX, 250 + barY / 2 - uiSpriteRects[22][3] / 2 - 2, uiSpriteRects[23]);
         // The number font frame follows frameTick modulo its frame count, so it loops with the
         // game clock.
         GameData.uiPanel.drawFrame(g, midX - 43 - uiSpriteRects[22][2] / 2 + flickerX - 10, 250 + barY / 2 + 10, 0, GameData.frameTick % GameData.uiPanel.frameLength(GameData.uiPanel.getSequence()));
         GameData.uiPanel.drawFrame(g, midX + 43 - uiSpriteRects[22][2] / 2 - flickerX + 20, 250 + barY / 2 + 10, 1, GameData.frameTick % GameData.uiPanel.frameLength(GameData.uiPanel.getSequence()));
         if (GameData.menuAvailable) {
            this.breakAnim.draw(g, 120, 160);
            this.breakAnim.update();
         }

      }
   }

   private void handleBattleInput(KeyState keys) {
      if (this.heroes.size() < 0) {
         return;
      }

      if (this.active) {
         Hero current = (Hero)this.heroes.get(this.heroes.selected);
         // turnState 0 means the current hero is choosing a command. 1 means it has acted and the
         // next hero is looked up. 2 only shows the hero's info.
         switch(current.turnState) {
         case 0:
            switch(this.cursorMode) {
            case 0:
               this.handleCommandRing(current, keys);
               return;
            case 1:
               this.handleEnemyTarget(current, keys);
               return;
            case 2:
               this.handleAllyTarget(current, keys);
               return;
            case 3:
            default:
               return;
            case 4:
               this.handleListMenu(GameData.itemList, current, keys);
               return;
            case 5:
               this.handleHeroSelect(current, keys);
               return;
            case 6:
               this.handleListMenu(current.playerData.skillList, current, keys);
               return;
            }
         case 1:
            for (int i = 0; i < this.heroes.size(); i++) {
               Combatant member;
               // Heroes in state 8 are marked turnDone so they are skipped. The first hero that is
               // not turnDone becomes current and starts at actor selection (mode 5).
               if ((member = (Combatant)this.heroes.get(i)).currentState == 8) {
                  member.turnDone = true;
               } else if (!member.turnDone) {
                  this.heroes.selected = i;
                  this.cursorMode = 5;
                  // Sequence ids start at 1001, so id 1001 selects sequence 0.
                  this.faceAnim.setSequence(member.linkedUnit.frameId - 1001, (byte)0);
                  return;
               }
            }

            // Reached only when every hero is turnDone. It ends the command phase and restarts
            // battleTime.
            this.battleState = 6;
            battleTime = 0L;
            return;
         case 2:
            this.showLevelInfo(current);
         default:
         }
      }
   }

   /**
    * actionsLeft counts down one per call and keeps the unit choosing. Once it is 1 or less the unit
    * is turnDone. Example: 3 gives two more turns, then turnDone.
    */
   private static void spendAction(Combatant unit) {
      if (unit.actionsLeft > 1) {
         unit.actionsLeft--;
         unit.turnState = 0;
      } else {
         unit.turnDone = true;
         return;
      }
   }

   private static void setWindow(ObjectList list, int windowSize) {
      // the visible window is always five rows
      list.pageSize = 5;
      list.firstShown = 0;
      // lastShown is min(4, size - 1). A 3-entry list gives 2, and an empty list gives -1.
      list.lastShown = list.firstShown + list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.firstShown + list.pageSize - 1;
      list.selected = 0;
   }

   private void handleAllyTarget(Hero unit, KeyState keys) {
      if (keys.isNewlyPressed(262176)) {
         if (this.autoBattle) {
            // In autoBattle, confirm advances only when the selection matches incomingHitDamage or
            // the command hits several targets. Otherwise nothing happens.
            if (unit.multiplier == 1) {
               if (((Hero)this.heroes.get(unit.incomingHitDamage)).targeted) {
                  this.scriptStep = 0;
                  this.cursorMode = 3;
               }
            } else if (unit.multiplier > 1) {
               this.scriptStep = 0;
               this.cursorMode = 3;
            }

            return;
         } else {
            // Confirm is refused only when actionId is 5, the unit is targeted and it is not
            // usingItem.
            if (unit.actionId != 5 || !unit.targeted || unit.usingItem) {
               unit.actionTimer = 0;
               this.cursorMode = 3;
               unit.turnState = 2;
               shownMessages.clear();
            }

            return;
         }
      } else if (keys.isNewlyPressed(16388)) {
         // Cycling between heroes is locked while usingItem is set and actionId is 240.
         if (unit.usingItem && unit.actionId == 240) {
            return;
         }

         rotateBackward(this.heroes);
         if (!this.autoBattle) {
            shownMessages.clear();
         }
      } else if (keys.isNewlyPressed(131328)) {
         if (unit.usingItem && unit.actionId == 240) {
            return;
         }

         rotateForward(this.heroes);
         if (!this.autoBattle) {
            shownMessages.clear();
         }
      } else if (keys.isNewlyPressed(8192)) {
         if (this.autoBattle) {
            return;
         }

         // Back returns to the item list (mode 4) when usingItem is set, otherwise to the skill
         // list (mode 6).
         if (unit.usingItem) {
            this.cursorMode = 4;
         } else {
            this.cursorMode = 6;
         }

         unit.actionTimer = 0;
         shownMessages.clear();
         return;
      }

      // The hint is issued only while shownMessages is empty. That is why every cursor move clears
      // shownMessages.
      if (shownMessages.size() <= 0) {
         if (unit.multiplier == 1) {
            for (int i = 0; i < this.heroes.size(); i++) {
               if (((Hero)this.heroes.get(i)).targeted) {
                  this.showLevelInfo((Hero)this.heroes.get(i));
                  return;
               }
            }
         } else {
            this.showMessage(false, "", 16777215, 16777215);
         }

      }
   }

   private void handleEnemyTarget(Hero unit, KeyState keys) {
      // Counts calls since entering target selection. Input is ignored until the second call, so
      // the confirm press that opened this mode is not read again.
      unit.actionTimer++;
      if (unit.actionTimer >= 2) {
         if (keys.isNewlyPressed(266272)) {
            // In autoBattle only the expected target, the one at index incomingHitDamage, is
            // accepted. A wrong pick shows a message in red (0xFF0000) and keeps the cursor here.
            if (this.autoBattle) {
               if (unit.multiplier == 1) {
                  if (((BattleActor)this.enemyList.get(unit.incomingHitDamage)).targeted) {
                     this.scriptStep = 0;
                     this.cursorMode = 3;
                  } else {
                     this.showMessage(true, "选错了", 16777215, 16711680);
                  }
               } else if (unit.multiplier > 1) {
                  this.scriptStep = 0;
                  this.cursorMode = 3;
               }

               return;
            }

            unit.turnState = 2;
            unit.actionTimer = 0;
            this.cursorMode = 3;
            shownMessages.clear();
            return;
         }

         if (keys.isNewlyPressed(16388)) {
            rotateBackward(this.enemyList);
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(131328)) {
            rotateForward(this.enemyList);
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            // Backing out is refused while actionId is 22.
            if (unit.actionId == 22) {
               return;
            }

            this.cursorMode = 0;
            unit.actionTimer = 0;
            shownMessages.clear();
            this.allowInput = true;
            return;
         }

         // Only enemies marked targeted, which is the selection marker, show their bar.
         for (int i = 0; i < this.enemyList.size(); i++) {
            BattleActor enemy;
            if ((enemy = (BattleActor)this.enemyList.get(i)).targeted) {
               enemy.showBar = true;
            } else {
               enemy.showBar = false;
            }
         }

         if (shownMessages.size() <= 0) {
            if (unit.multiplier == 1) {
               for (int i = 0; i < this.enemyList.size(); i++) {
                  if (((BattleActor)this.enemyList.get(i)).targeted) {
                     this.showLevelInfo((BattleActor)this.enemyList.get(i));
                     return;
                  }
               }
            } else {
               this.showMessage(false, "对全体攻击", 16777215, 16777215);
            }

         }
      }
   }

   private void handleListMenu(ObjectList list, Hero unit, KeyState keys) {
      // Direction 1 browses skills and 2 browses items. After a cursor move the case falls through
      // to default, so the description refreshes in the same call.
      switch(unit.command) {
      case 1:
      case 2:
         if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            unit.actionTimer = 0;
            this.cursorMode = 0;
            shownMessages.clear();
            return;
         }

         if (keys.isNewlyPressed(131328)) {
            GameUtil.moveCursor(list, false, true, 2);
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(16388)) {
            GameUtil.moveCursor(list, true, true, 2);
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(266272)) {
            // Guards against an empty list or a cursor past the end. Each entry is an int[] with
            // its id at index 0.
            if (list.size() > 0 && list.selected < list.size()) {
               int entryId = ((int[])list.get(list.selected))[0];
               if (this.autoBattle) {
                  // In autoBattle a confirm only clears scriptStep, and only on the expected
                  // entry. Nothing is cast or used.
                  if (list.selected == unit.incomingHitDamage) {
                     this.scriptStep = 0;
                  }

                  return;
               }

               // The same list code serves both menus, so cursorMode decides whether the id is
               // cast as a skill or used as an item.
               if (this.cursorMode == 6) {
                  this.castSkill(unit, entryId);
                  this.finished = false;
               } else if (this.cursorMode == 4) {
                  this.useItem(unit, entryId);
                  this.finished = false;
               }

               if (!this.autoBattle) {
                  shownMessages.clear();
               }
            }

            return;
         }
      default:
         if (shownMessages.size() <= 0) {
            if (unit.command == 2) {
               if (GameData.itemList.size() > 0) {
                  int itemId = ((int[])GameData.itemList.get(GameData.itemList.selected))[0];
                  this.showMessage(false, this.itemScript.getDescription(itemId), 16777215, 16777215);
               } else {
                  this.showMessage(false, "无可用道具", 16777215, 16777215);
               }
            } else if (unit.command == 1) {
               if (unit.playerData.skillList.size() > 0) {
                  int skillId = ((int[])unit.playerData.skillList.get(unit.playerData.skillList.selected))[0];
                  this.showMessage(false, GameData.skillTable.getDescription(skillId), 16777215, 16777215);
               } else {
                  this.showMessage(false, "无可用技能", 16777215, 16777215);
               }
            }

         }
      }
   }

   private void handleCommandRing(Hero unit, KeyState keys) {
      if (unit.currentState == 8) {
         unit.turnDone = true;
         unit.turnState = 1;
      }

      // actionTimer is a frame counter here. While allowInput is set it climbs to a cap of 6.
      // Confirming clears allowInput, the next call resets actionTimer to 0, and the call after that
      // runs the chosen command. Example: confirm on frame n gives actionTimer 0 on n+1 and the
      // command on n+2.
      if (this.allowInput) {
         if (unit.actionTimer < 6) {
            unit.actionTimer++;
         }
      } else if (unit.actionTimer > 0) {
         unit.actionTimer = 0;
      } else if (unit.actionTimer == 0) {
         // The chosen command waits as long as any enemy is still flagged isDefeated.
         for (int i = 0; i < this.enemyList.size(); i++) {
            if (((BattleActor)this.enemyList.get(i)).isDefeated) {
               return;
            }
         }

         this.allowInput = true;
         switch(unit.command) {
         case 0:
            this.cursorMode = 1;
            unit.actionType = 1;
            this.enemyList.selected = 0;
            unit.multiplier = 1;
            unit.targetCount = 1;
            markTargets(1, this.enemyList);
            shownMessages.clear();
            if (this.autoBattle) {
               this.cursorMode = 3;
               this.scriptStep = 0;
            }
            return;
         case 1:
            this.cursorMode = 6;
            setWindow(unit.playerData.skillList, 5);
            break;
         case 2:
            this.cursorMode = 4;
            setWindow(GameData.itemList, 5);
            break;
         case 3:
            unit.turnDone = true;
            unit.turnState = 1;
            unit.currentState = 0;
            if (!this.autoBattle) {
               unit.defending = true;
            }
            break;
         case 4:
            GameData.soundPlayer.playEffect(GameData.soundId);
            break;
         case 5:
            if (this.autoBattle) {
               if (unit.command == unit.incomingHitDamage) {
                  unit.turnDone = true;
                  this.scriptStep = 0;
                  this.cursorMode = 3;
                  this.allowInput = false;
               }
            } else {
               this.allowInput = false;
            }

            this.castSkill(unit, 22);
            this.finished = false;
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         }

         // Runs for every command that does not return early, so the hint is rebuilt for the new
         // menu.
         shownMessages.clear();
      }

      // Keys are read only once actionTimer reaches 3, so a freshly entered menu ignores input for
      // its first three calls.
      if (unit.actionTimer >= 3) {
         if (keys.isNewlyPressed(262176)) {
            if (this.autoBattle) {
               if (unit.command == unit.incomingHitDamage) {
                  unit.turnDone = true;
                  this.scriptStep = 0;
                  this.cursorMode = 3;
               }
            } else {
               this.allowInput = false;
            }
         } else if (keys.isNewlyPressed(32784)) {
            // The cursor wraps over 0..4. Direction 5 is reached only through the special key
            // below.
            unit.command--;
            if (unit.command < 0) {
               unit.command = 4;
            }

            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(65600)) {
            unit.command++;
            if (unit.command > 4) {
               unit.command = 0;
            }

            if (!this.autoBattle) {
               shownMessages.clear();
            }
         } else if (keys.isNewlyPressed(8192)) {
            if (this.autoBattle) {
               return;
            }

            this.showLevelInfo(unit);
            this.cursorMode = 5;
            if (!this.autoBattle) {
               shownMessages.clear();
            }

            return;
         } else if (keys.isNewlyPressed(2048)) {
            // The special command needs menuAvailable. Outside autoBattle it also plays track 11
            // and stops there unless saveAllowed is set.
            if (!GameData.menuAvailable) {
               return;
            }

            if (!this.autoBattle) {
               GameData.soundPlayer.playTrack(11);
               if (!this.game.saveAllowed) {
                  return;
               }
            }

            unit.command = 5;
            if (this.autoBattle) {
               if (unit.command != unit.incomingHitDamage) {
                  return;
               }

               unit.turnDone = true;
               this.scriptStep = 0;
               this.cursorMode = 3;
            } else {
               this.allowInput = false;
            }

            this.castSkill(unit, 22);
            this.finished = false;
            if (!this.autoBattle) {
               shownMessages.clear();
            }
         }

         if (shownMessages.size() <= 0) {
            switch(unit.command) {
            case 0:
               this.showMessage(false, "发起普通攻击", 16777215, 16777215);
               return;
            case 1:
               this.showMessage(false, "使用法术技能", 16777215, 16777215);
               return;
            case 2:
               this.showMessage(false, "使用道具", 16777215, 16777215);
               return;
            case 3:
               this.showMessage(false, "进行防御", 16777215, 16777215);
               return;
            case 4:
               this.showMessage(false, "进入", 16777215, 16777215);
               this.showMessage(false, "游戏商城", 15789630, 16327973);
               return;
            case 5:
               this.showMessage(false, "破阵杀，敌全灭", 16777215, 16777215);
            default:
            }
         }
      }
   }

   private void handleHeroSelect(Hero unit, KeyState keys) {
      // Actor selection waits while any enemy is in state 6 or 8 or still has pendingHpLoss to
      // apply.
      for (int i = 0; i < this.enemyList.size(); i++) {
         BattleActor enemy;
         if ((enemy = (BattleActor)this.enemyList.get(i)).currentState == 8 || enemy.currentState == 6 || enemy.pendingHpLoss != 0) {
            return;
         }
      }

      if (unit.currentState == 8) {
         unit.turnDone = true;
         unit.turnState = 1;
      }

      if (keys.isNewlyPressed(16388)) {
         unit.actionTimer = 0;
         GameUtil.moveCursor(this.heroes, true, true, 0);

         // Keeps stepping past turnDone heroes. It is bounded by the list size, so a list with
         // every hero turnDone cannot loop forever.
         for (int i = 0; i < this.heroes.size(); i++) {
            if (((Combatant)this.heroes.get(this.heroes.selected)).turnDone) {
               GameUtil.moveCursor(this.heroes, true, true, 0);
            }
         }

         shownMessages.clear();
         this.faceAnim.setSequence(((Hero)this.heroes.get(this.heroes.selected)).linkedUnit.frameId - 1001, (byte)0);
      } else if (keys.isNewlyPressed(131328)) {
         unit.actionTimer = 0;
         GameUtil.moveCursor(this.heroes, false, true, 0);

         for (int i = 0; i < this.heroes.size(); i++) {
            if (((Combatant)this.heroes.get(this.heroes.selected)).turnDone) {
               GameUtil.moveCursor(this.heroes, false, true, 0);
            }
         }

         shownMessages.clear();
         this.faceAnim.setSequence(((Hero)this.heroes.get(this.heroes.selected)).linkedUnit.frameId - 1001, (byte)0);
      } else if (keys.isNewlyPressed(266272)) {
         shownMessages.clear();
         this.cursorMode = 0;
         unit.command = 0;
         unit.actionTimer = 0;
         return;
      }

      if (shownMessages.size() <= 0) {
         this.showLevelInfo((Hero)this.heroes.get(this.heroes.selected));
      }

   }

   private void loadSkillEffect(boolean flag, Combatant unit) {
      // Skills 103 and 105 reuse the unit's own icon as the effect sprite.
      if (unit.actionId != 103 && unit.actionId != 105) {
         int variant = 0;
         String path;
         if (variant != 0) {
            path = "/hero/jineng05.j10";
         } else if (unit.actionId >= 27 && unit.actionId <= 31) {
            path = "/hero/efe_Estate.j10";
         } else if (unit.actionId == 12) {
            path = "/hero/jineng08.j10";
         } else {
            ScriptData scripts = GameData.skillTable;
            String number;
            // Column 4 of the skill's script row holds the effect file number, padded to two
            // digits. Example: 7 gives "/hero/jineng07.j10".
            if ((number = Integer.toString(scripts.data[scripts.stride * scripts.indexOf(unit.actionId) + 4])).length() == 1) {
               number = "0" + number;
            }

            path = "/hero/jineng" + number + ".j10";
         }

         this.effectSprite = new TileMap(path);
      } else {
         this.effectSprite = unit.getSprite();
      }
   }

   private void showHitEffect(Combatant target, int owner, Combatant caster, int targetY) {
      // No effect is spawned while the caster is usingItem or for a skill whose cooldown entry is 5.
      if (!caster.usingItem && GameData.skillTable.getCooldown(caster.actionId) != 5) {
         addEffect(this.effectSprite, target.posX, 0, target.posX, target.posY + 1, false, false, 2, 0, 0, 0, 0, owner, caster.actionId, -13, 0);
      }
   }

   private void runBuffSkill(Combatant unit) {
      // Effects land on the unit's own list: heroes for controllable units, enemyList otherwise.
      ObjectList side = unit.isControllable ? this.heroes : this.enemyList;
      unit.actionTimer++;
      this.animateActor(unit, 1);
      // Frame 6 of the counter starts the skill. It loads the sprite, clears the side's flags, and
      // for heroes charges the skill power as the cost.
      if (unit.actionTimer == 6) {
         this.loadSkillEffect(false, unit);
         clearHitCounts(side);
         unit.launched = false;
         unit.lastHitFrame = -1;
         unit.setMode((byte)1);
         unit.setState(4);
         if (unit.isControllable) {
            unit.mpLoss = this.getMpCost(unit.actionId, unit.skillLevel);
            unit.pendingMpLoss = unit.mpLoss;
            System.out.println("useUnit.Mp_reduce = " + unit.mpLoss);
            this.trainSkillByDamage((Hero)unit);
         }

      } else if (unit.actionTimer > 6) {
         // launched makes the per-target effects spawn only once. A target already showing its
         // status completes the hit at once.
         if (!unit.launched) {
            for (int i = 0; i < side.size(); i++) {
               Combatant target;
               if ((target = (Combatant)side.get(i)).targeted) {
                  if (target.statusShown) {
                     unit.launched = true;
                     unit.done = true;
                  } else {
                     addEffect(this.effectSprite, target.posX, target.posY + 1, target.posX, target.posY + 1, true, false, 2, 0, 0, 0, 0, -1, unit.actionId, 6, 0);
                     unit.launched = true;
                  }
               }
            }
         }

         if (unit.launched) {
            for (int i = 0; i < this.effectList.size(); i++) {
               Npc effect;
               // Effects are matched to the skill by skillId. Stats change only on targets that
               // are not in state 8.
               if ((effect = (Npc)this.effectList.get(i)).skillId == unit.actionId) {
                  for (int j = 0; j < side.size(); j++) {
                     Combatant target;
                     if ((target = (Combatant)side.get(j)).targeted && hasHitTarget(effect, target, false)) {
                        if (target.currentState != 8) {
                           GameData.skillTable.getEffects(unit.actionId, 1);
                           switch(unit.actionId) {
                           case 8:
                              this.queueBuff(new int[]{5, 0, 10, 3}, 5, target, target.linkedUnit.attackStat);
                              this.queueBuff(new int[]{6, 0, 10, 3}, 6, target, target.linkedUnit.defenseStat);
                              target.attackBonus = percentOf(target.linkedUnit.attackStat, 10);
                              target.defenseBonus = percentOf(target.linkedUnit.defenseStat, 10);
                              break;
                           case 12:
                              this.queueBuff(new int[]{7, 0, 30, 3}, 7, target, target.linkedUnit.speedStat);
                              target.agilityBonus = percentOf(target.linkedUnit.speedStat, 30);
                           }
                        }

                        unit.done = true;
                     }
                  }
               }
            }
         }

         // Once any target is hit, the unit's action is wrapped up through endAction.
         if (unit.done) {
            this.endAction(unit);
         }

      }
   }

    /**
     * Sets whiteFlash when any event of the effect is type 2 and stops at the first one. A null
     * effect or one with no events leaves the flag as it was, and the flag is never cleared here.
     */
    private void flashOnMarkedBox(Npc effect) {
        if ((effect != null) && (effect.getPartCount() > 0)) {
            final int np = effect.getPartCount();
            for (int i = 0; i < np; i++) {
                if (effect.getPartAttribute(i, (byte) 1) == 2) {
                    whiteFlash = true;
                    break;
                }
            }
        }
    }

    /**
     * Advances once per call. At 1 the attacker is posed, at 6 the skill and its cost are
     * committed, and every later call launches projectiles and applies their hits until every
     * target is finished.
     */
    private void runProjectileSkill(Combatant unit) {
        // Incremented before any check, so the first call after actionTimer is 0 sees 1.
        unit.actionTimer++;
        ObjectList side;
        // Player-controlled units aim at enemyList, the rest at heroes.
        if (unit.isControllable) {
            side = enemyList;
        } else {
            side = heroes;
        }
        if (unit.actionTimer == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            if (unit.isControllable) {
                // toLeft true moves the hero 24 px to the left.
                stepToward(unit, 24, unit.posY, unit.isControllable);
            }
            animateActor(unit, 1);
            unit.done = false;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                actor.done = false;
            }
            clearHitCounts(enemyList);
            clearHitCounts(heroes);
        } else if (unit.actionTimer == 6) {
            loadSkillEffect(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            unit.launched = false;
            unit.done = false;

            // The cost is charged only when the player picked the skill; auto battle and enemies
            // skip it.
            if (!autoBattle && unit.isControllable) {
                unit.mpLoss = getMpCost(unit.actionId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLoss;
                System.out.println("hero_temp.Mp_reduce = " + unit.mpLoss);
                trainSkillByDamage((Hero) unit);
            }
            skillStep = 0;
        } else if (unit.actionTimer > 6) {
            // launch a projectile towards every targeted actor
            if ((hasAttackBox(unit)) && (unit.hits < unit.maxHits)) {
                int width = 0, px = 0, py = 0;
                unit.hits++;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        switch (unit.actionId) {
                            case 16:
                            case 17:
                                // The step of 25 is mirrored so each side fires toward the other.
                                // px starts half the attack frame's width in front of the caster
                                // and py half its height above posY.
                                width = 25 * (unit.isControllable ? -1 : 1);
                                px = unit.posX + unit.getWidth(unit.poseSequence) * (unit.isControllable ? -1 : 1) / 2;
                                py = unit.posY - unit.getHeight(unit.poseSequence) / 2;
                                break;
                            default:
                                break;
                        }
                        // The vertical step is scaled to the horizontal one so the path aims 20 px
                        // short of the target's x. For example dy 40, width 25 and dx 100 give 10.
                        int startXX = (actor.posY - unit.posY) * width / (actor.posX - 20 - unit.posX);
                        addEffect(effectSprite, px, py, 100, 310, true, false, 1, 0, width, startXX, 0, actor.linkedUnit.slotIndex, unit.actionId, 7, 0);
                        if (unit.actionId == 17) {
                            addEffect(effectSprite, unit.posX + 25, py, 100, 310, true, false, 2, 1, 0, 0, 0, actor.linkedUnit.slotIndex, unit.actionId, 7, 0);
                        }

                    }
                }
            }
            // apply the hits of the projectiles that belong to this skill
            for (int i = 0; i < effectList.size(); i++) {
                final Npc effect = (Npc) effectList.get(i);
                // An effect belongs to this skill when its skillId equals the caster's actionId,
                // and only variant 0 effects deal hits.
                if (effect.skillId == unit.actionId) {
                    if (effect.variant == 0) {
                        flashOnMarkedBox(effect);
                        for (int j = 0; j < side.size(); j++) {
                            final Combatant actor = (Combatant) side.get(j);
                            if (actor.targeted) {
                                // lastHitFrame keeps the last frame that dealt a hit, so one effect
                                // hits at most once per animation frame. hits caps each target
                                // at maxHits.
                                if ((effect.lastHitFrame != effect.getFrame())
                                        && (actor.linkedUnit.slotIndex == effect.owner) && hasHitTarget(effect, actor, true)
                                        && (actor.hits < unit.maxHits)) {
                                    effect.lastHitFrame = effect.getFrame();
                                    actor.hits++;
                                    if (unit.isControllable) {
                                        heroStrikes(unit, actor, true, true);
                                    } else {
                                        enemyStrikes(unit, actor, true);
                                    }
                                }
                            }
                            if ((actor.targeted) && (actor.linkedUnit.slotIndex == effect.owner)) {
                                boolean hitEvent = false;
                                switch (unit.actionId) {
                                    case 16:
                                    case 17:
                                        hitEvent = true;
                                        if (hasHitTarget(effect, actor, true)) {
                                            effect.currentState = 11;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // A target counts as finished only after its last allowed hit, and
                                // only for skills 16 and 17.
                                if ((hitEvent) && (actor.hits >= unit.maxHits)) {
                                    actor.done = true;
                                }
                            }
                        }
                    }
                }
            }
            // The round ends only when every targeted actor is finished. With no targeted actors
            // it ends on the first call past 6.
            unit.done = true;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                if (actor.targeted) {
                    if (!actor.done) {
                        unit.done = false;
                    }
                }
            }

            if (unit.done) {
                endAction(unit);
            }
        }

    }

    /**
     * Looks up an effect by its owner, kind, variant and skill id.
     */
    private Npc findEffect(int owner, int kind, int variant, int skillId) {
        for (int i = 0; i < effectList.size(); i++) {
            final Npc npc = (Npc) effectList.get(i);
            // Each argument is matched against the effect's field of the same name. The first
            // match in list order wins, and null is returned
            // when none matches.
            if (npc.owner == owner) {
                if (npc.kind == kind) {
                    if (npc.variant == variant) {
                        if (npc.skillId == skillId) {
                            return npc;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the shared opening steps of a skill and returns the side it is aimed at.
     */
    private ObjectList beginSkill(Combatant unit, boolean stepToTargets, int commitTimer) {
        ObjectList side;
        if (unit.isControllable) {
            side = enemyList;

        } else {
            side = heroes;
        }
        // Expects the caller to have incremented actionTimer already.
        if (unit.actionTimer == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);

            if (stepToTargets) {
                // With several targets the caster steps 24 px per target and ends on the last
                // target's row.
                for (int i = 0; i < side.size(); i++) {
                    if (((Combatant) side.get(i)).targeted) {
                        stepToward(unit, 24, ((Combatant) side.get(i)).posY, false);
                    }
                }
            }
            animateActor(unit, 1);
        }
        // commitTimer is the actionTimer count at which the skill commits; both callers pass 5.
        if (unit.actionTimer == commitTimer) {
            unit.launched = false;
            unit.done = false;
            for (int i = 0; i < side.size(); i++) {
                final Combatant actor = (Combatant) side.get(i);
                actor.done = false;
                actor.launched = false;
            }
            loadSkillEffect(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            // As in runProjectileSkill, the cost is charged only for a player-picked skill
            // outside auto battle.
            if (!autoBattle && unit.isControllable) {
                unit.mpLoss = getMpCost(unit.actionId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLoss;
                trainSkillByDamage((Hero) unit);
            }
            clearHitCounts(enemyList);
            clearHitCounts(heroes);
        }
        return side;
    }

    /**
     * Ends the current action. It clears shared battle state and bonuses, resets every fighter
     * still marked evading on both sides, returns the unit to idle with actionTimer 0, and sets
     * skillStep back to 0.
     */
    private void endAction(Combatant unit) {
        dimmed = false;
        whiteFlash = false;
        flashFrames = 0;
        shakeHeld = false;
        shaking = false;
        shakeX = 0;
        shakeY = 0;
        unit.lastHitFrame = -1;
        flashColor = 0xffffff;
        returnHome(unit);

        for (int i = 0; i < enemyList.size(); i++) {
            final BattleActor enemy = (BattleActor) enemyList.get(i);
            if (enemy.evading) {
                returnHome(enemy);
            }
        }
        for (int i = 0; i < heroes.size(); i++) {
            final Hero actor = (Hero) heroes.get(i);
            if (actor.evading) {
                returnHome(actor);
            }
        }

        clearHitCounts(enemyList);
        clearHitCounts(heroes);

        unit.launched = false;
        unit.done = false;
        unit.setState(0);
        unit.setMode((byte) 0);
        unit.turnState = 1;
        unit.actionTimer = 0;
        unit.evading = false;
        unit.actionId = 0;
        cursorMode = 5;
        spendAction(unit);
        // In auto battle the command list starts over from its first entry.
        if (autoBattle) {
            scriptStep = 0;
        }
        shownMessages.clear();
        skillStep = 0;
    }

    /**
     * Resets the per-round hit counters of every unit in the list, but evading survives in auto
     * battle. shakeHeld is set false even for an empty list.
     */
    private void clearHitCounts(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            ((Combatant) list.get(i)).hits = 0;
            ((Combatant) list.get(i)).lastHitFrame = -1;
            if (!autoBattle) {
                ((Combatant) list.get(i)).evading = false;
            }
            ((Combatant) list.get(i)).launched = false;
        }
        shakeHeld = false;
    }

    /**
     * Adds up the damage the hero's skill would deal to all targeted enemies and stores it in the
     * current player data entry. Attack modes other than 2, 3, 4 and 7 add nothing.
     */
    private void trainSkillByDamage(Hero hero) {
        int damageValue = 0;
        int factor = 0;
        ObjectList tempAttackList = dream.GameData.skillTable.getEffects(hero.actionId, hero.skillLevel);
        int[] attackData = null;
        if (tempAttackList != null) {
            // Only the first row of the skill data is used; attackData[2] is the power.
            attackData = (int[]) tempAttackList.get(0);
        }
        // sum up the damage dealt to every targeted enemy
        for (int i = 0; i < enemyList.size(); i++) {
            final BattleActor enemy = (BattleActor) enemyList.get(i);
            if (enemy.targeted) {
                switch (hero.actionType) {
                    case 2:
                        factor = percentOf(hero.getX() - enemy.getY(), attackData[2]) / 10;
                        damageValue += factor;
                        break;
                    case 3:
                        // Defense is cut by the skill's defense-ignore percent, then the gap is
                        // scaled by power per mille. For example Z 200, Y 80, ignore 25 and power
                        // 500: 80 less 25% is 60, and (200 - 60) * 500 / 1000 = 70.
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getRange(hero.actionId)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    case 4:
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getRange(hero.actionId)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    case 7:
                        factor = (hero.getZ() - ((enemy.getY() * 100 - enemy.getY() * dream.GameData.skillTable.getRange(hero.actionId)) / 100)) * attackData[2] / 1000;
                        damageValue += factor;
                        break;
                    default:
                        break;
                }
            }
        }
        // With direction 5 the sum is computed but not stored.
        if (hero.command != 5) {
            hero.playerData.trainSkill(hero.playerData.skillList.selected, damageValue);
        }


    }

    /**
     * Moves the actor one step of 24 pixels towards its target and puts it on the given row.
     */
    private static void stepToward(Combatant actor, int indent, int y, boolean toLeft) {
        actor.posX += (24 * (toLeft ? -1 : 1));
        actor.posY = y;
    }

    /**
     * Unlike runProjectileSkill, the cost at actionTimer 6 is charged for every player-controlled
     * unit, auto battle included, and only the target side's flags are cleared.
     */
    private void stepSkillAnimation(Combatant unit) {
        ObjectList side;
        if (unit.isControllable) {
            side = enemyList;
        } else {
            side = heroes;
        }
        // Incremented after the side is chosen and before animating, so the first call after
        // actionTimer is 0 sees 1.
        unit.actionTimer++;
        animateActor(unit, 6);
        if (unit.actionTimer == 6) {
            unit.launched = false;
            loadSkillEffect(false, unit);
            unit.setMode((byte) 1);
            unit.setState(4);
            if (unit.isControllable) {
                unit.mpLoss = getMpCost(unit.actionId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLoss;
                System.out.println("hero_temp2.Mp_reduce = " + unit.mpLoss);
                trainSkillByDamage((Hero) unit);
            }
            clearHitCounts(side);
        } else if (unit.actionTimer > 6) {

            // launched makes the launch happen once per use.
            if ((hasAttackBox(unit) && !unit.launched)) {
                // Skill 205 places a single effect 20 px right of and 20 px above enemySpots[2]'s
                // position, with origin 99 so it hits every target. Other skills get one hit
                // effect per target.
                if (unit.actionId == 205) {
                    int xtemp = enemySpots[2][2] + 20;
                    int ytemp = enemySpots[2][3] - 20;
                    addEffect(effectSprite, xtemp, ytemp, xtemp, ytemp + 100, true, false, 2, 0, 0, 0, 0, 99, unit.actionId, -13, 0);
                } else {
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.targeted) {
                            showHitEffect(actor, i, unit, 0);

                        }
                    }
                }
                unit.launched = true;
            }

            for (int j = 0; j < effectList.size(); j++) {
                final Npc npc = (Npc) effectList.get(j);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        if (npc.skillId == unit.actionId) {
                            // 99 marks an effect that hits every target
                            if (((npc.owner == i) || (npc.owner == 99))) {
                                // Any event of type 0 on a matching effect requests the pending
                                // event.
                                if(npc.getPartCount()>0) {
                                    for (int z =0;z<npc.getPartCount();z++){
                                        if (npc.getPartAttribute(z,(byte)1)==0) {
                                            whiteFlash =true;
                                        }
                                    }
                                }

                                // As in runProjectileSkill, one hit per effect frame and at most
                                // maxHits hits per target.
                                if ((npc.lastHitFrame != npc.getFrame()) && (hasHitTarget(npc, actor, false))) {
                                    npc.lastHitFrame = npc.getFrame();
                                    if (actor.hits < unit.maxHits) {
                                        actor.hits++;
                                        if (unit.isControllable) {
                                            heroStrikes(unit, actor, true, true);
                                        } else {
                                            enemyStrikes(unit, actor, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Ends at a fixed count of 25, 19 calls after the commit, whether or not all hits
            // landed.
            if (unit.actionTimer >= 25) {
                endAction(unit);
            }
        }
    }

    private void runGridSkill(Combatant unit) {
        unit.actionTimer++;
        ObjectList side = beginSkill(unit, false, 5);
        ObjectList enemies;
        if (unit.isControllable) {
            enemies = heroes;
        } else {
            enemies = enemyList;
        }
        // Steps by skillStep: 0 waits for actionTimer 5, 1 freezes bystanders, 2 slides in, 3 places
        // the caster, 4 strikes and shakes, 5 to 9 are idle calls, 10 fades to white and 11
        // restores everyone.
        switch (skillStep) {

            case 0:
                if (unit.actionTimer >= 5) {
                    dimmed = true;
                    skillStep++;
                }
                gridImage = GameUtil.loadImage("/hero/jineng04.png");
                highlightImage = GameUtil.loadImage("/hero/jineng05.png");
                break;
            case 1:
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.hiddenBySkill = true;

                }
                unit.hiddenBySkill = false;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (!actor.targeted) {
                        actor.hiddenBySkill = true;
                    }
                }
                skillStep++;
                break;
            case 2:
                unit.posX += 20;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        actor.posX += 20;
                        // The first target to reach x 120 is clamped there and ends the slide. For
                        // example a target starting at x 60 arrives after three calls.
                        if (actor.posX >= 120) {
                            skillStep = 3;
                            actor.posX = 120;
                            // keep the standing position so it can be restored afterwards
                            actor.savedStandX = actor.homeX;
                            actor.savedStandY = actor.homeY;
                            actor.homeX = actor.posX;
                            actor.homeY = actor.posY;
                        }
                    }

                }
                break;

            case 3:
                revealIndex = 0;
                redFlash = true;
                unit.setState(3);
                unit.setMode((byte) 0);
                // Puts the caster against the right edge of the 240 px screen with a 5 px margin;
                // a 60 px wide frame gives x 175.
                unit.posX = 240 - unit.getWidth(unit.getSequence()) - 5;
                unit.posY = 180;
                skillStep++;
                break;

            case 4:
                if (hasAttackBox(unit)) {
                    addEffect(effectSprite, 0, 160, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 1);
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.targeted) {
                            actor.hits++;
                            if (unit.isControllable) {

                                // The last argument is true only on the hit that brings the target
                                // to maxHits.
                                heroStrikes(unit, actor, true, actor.hits == unit.maxHits);
                            } else {
                                enemyStrikes(unit, actor, true);
                            }
                        }
                    }

                }
                // shakeOffsets holds absolute x values, not deltas. Each full pass decrements
                // shakePassesLeft, and the state ends when it reaches 0.
                unit.posX = shakeOffsets[shakeIndex++];
                if (shakeIndex >= shakeOffsets.length) {
                    shakeIndex = 0;
                    shakePassesLeft--;
                    if (shakePassesLeft <= 0) {
                        skillStep++;
                        unit.setState(0);
                    }
                }
                revealIndex++;
                break;
            case 10:
                whiteFlash = true;
                skillStep++;
                startTransition(dream.GameData.screen, 10, 0xffffff, 5, false);
                break;
            case 11:
                unit.done = true;
                redFlash = false;
                dimmed = false;
                endAction(unit);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    actor.hiddenBySkill = false;
                    if (actor.targeted) {
                        // Restores the stand position saved in state 2 before the actor is reset.
                        actor.homeX = actor.savedStandX;
                        actor.homeY = actor.savedStandY;
                        endAction(actor);
                    }
                }
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.hiddenBySkill = false;
                }
                revealIndex = 0;
                shakeIndex = 0;
                // Sets two shake passes for the next entrance, since state 4 only counts down.
                shakePassesLeft = 2;
                break;
            default:
                revealIndex++;
                skillStep++;
                break;
        }

    }

    /**
     * Timed by skillStep like runGridSkill. Cases ending in break advance at the bottom, cases
     * ending in return hold their state unless they advance themselves.
     */
    private void stepSpecialSkill(Combatant unit) {
        unit.actionTimer++;
        final ObjectList side = beginSkill(unit, true, 5);
        ObjectList enemies;
        if (unit.isControllable) {
            enemies = heroes;
        } else {
            enemies = enemyList;
        }
        switch (skillStep) {
            case 0:
                if (unit.actionTimer >= 5) {
                    dimmed = true;
                    skillStep++;
                    deathAnim = new TileMap("/hero/jineng03.j10");
                    heroAnim = new TileMap("/hero/jineng02.j10");
                    attackAnim = new TileMap("/hero/jineng04.j10");
                }
                // State 0 always returns; it advances itself once actionTimer reaches 5, the count
                // at which beginSkill commits.
                return;
            case 1:
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.hiddenBySkill = true;

                }
                unit.hiddenBySkill = false;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (!actor.targeted) {
                        actor.hiddenBySkill = true;
                    }
                }
                skillStep++;
                return;
            case 2:
                unit.posX += 20;
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        actor.posX += 20;
                        // Moves a fifth of the gap to row 160 per call; standY 240 gives -16 per
                        // call.
                        actor.posY += (160 - actor.homeY) / 5;
                        if (actor.posX >= 120) {
                            skillStep = 3;
                            actor.savedStandX = actor.homeX;
                            actor.savedStandY = actor.homeY;
                            actor.homeX = actor.posX;
                            actor.homeY = actor.posY;
                        }
                        // stop at the middle row instead of overshooting it
                        if (((actor.homeY > 160) && (actor.posY < 160)) || ((actor.homeY <= 160) && (actor.posY > 160))) {
                            actor.posY = 160;
                        }
                    }

                }
                return;
            case 3:
                revealIndex = 0;
                unit.setState(3);
                unit.setMode((byte) 0);
                unit.posX = 240 - unit.getWidth(unit.getSequence()) - 5;
                unit.posY = 180;
                break;
            case 4:
                if (hasAttackBox(unit)) {
                    addEffect(attackAnim, 0, 160, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 1);
                    gridReveal = true;
                }
                // Only the first half of shakeOffsets is played. With 8 entries, indices 0 to 3
                // are used and the fifth call ends the shake.
                if (shakeIndex >= (shakeOffsets.length / 2)) {
                    shakeIndex = 0;
                    skillStep++;
                    unit.setState(0);
                    addEffect(effectSprite, unit.posX, unit.posY - 50, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 4);
                    return;
                }
                unit.posX = shakeOffsets[shakeIndex++];
                return;

            case 7:
                // Waits until the variant 4 effect from case 4 is gone. Each later call adds one
                // batch of four effects with variants 10 and 20 plus the batch count, so ten
                // batches fill variants 10 to 29, the range cases 8 and 14 scan.
                Npc effect = findEffect(10, -15, 4, unit.actionId);
                if (effect == null) {
                    addEffect(deathAnim, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 10 + unit.hits);
                    addEffect(sparkSprite, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 9);
                    addEffect(heroAnim, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 20 + unit.hits);
                    addEffect(sparkSprite, 120 + GameUtil.randomInt(-50, 50), 160 + GameUtil.randomInt(-50, 50), 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 9);
                    unit.hits++;
                    // After the tenth batch the break advances to case 8; earlier batches return
                    // and stay in case 7.
                    if (unit.hits == 10) {
                        break;
                    }
                }
                return;
            case 8:
                for (int i = 10; i < 30; i++) {
                    effect = findEffect(10, -15, i, unit.actionId);
                    if (effect != null) {
                        effect.setMode((byte) 3);
                    }
                }
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        actor.hits++;
                        if (unit.isControllable) {

                            heroStrikes(unit, actor, true, actor.hits == unit.maxHits);
                        } else {
                            enemyStrikes(unit, actor, true);
                        }
                    }
                }
                shakeY = 0;
                shaking = true;
                shakeLength = 6;
                shakeTick = 0;
                battleTime = 0L;
                shakeHeld = false;
                shakeMode = 0;
                shakePasses = 1;
                whiteFlash = true;
                // The break advances to 9, and cases 9 to 13 fall to the default, giving five idle
                // calls before case 14.
                break;
            case 14:
                for (int i = 10; i < 30; i++) {
                    effect = findEffect(10, -15, i, unit.actionId);
                    if (effect != null) {
                        effect.setMode((byte) 2);
                    }
                }
                skillStep++;
                // Returns after its own increment so it advances exactly once; 15 to 19 are idle
                // calls before the transition at 20.
                return;
            case 20:
                whiteFlash = true;
                startTransition(dream.GameData.screen, 10, 0xffffff, 5, false);
                break;
            case 21:
                unit.done = true;
                redFlash = false;
                dimmed = false;
                endAction(unit);
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    actor.hiddenBySkill = false;
                    if (actor.targeted) {
                        actor.homeX = actor.savedStandX;
                        actor.homeY = actor.savedStandY;
                        endAction(actor);
                    }
                }
                for (int i = 0; i < enemies.size(); i++) {
                    final Combatant actor = (Combatant) enemies.get(i);
                    actor.hiddenBySkill = false;
                }
                deathAnim = null;
                heroAnim = null;
                attackAnim = null;

                shakeIndex = 0;
                // Returns without advancing; endAction has already set skillStep back to 0 for
                // the next skill.
                return;
            default:
                break;
        }
        // Reached only by cases that break, and by unlisted values through the default.
        skillStep++;
    }

    private void runSupportAction(ObjectList side, Combatant unit) {
        // usingItem is read once here as the escape flag and cleared at the end, so it applies
        // to one use only.
        final boolean canEscape = unit.usingItem;
        unit.actionTimer++;
        animateActor(unit, 1);
        if (unit.actionTimer == 6) {
            skillAnimFive = new TileMap("/hero/jineng05.j10");
            // A skill's hit effect (showHitEffect) is its own sprite, as runBuffSkill loads it; an item has none.
            if (!canEscape) {
                loadSkillEffect(false, unit);
            }
            unit.setState(4);
            unit.setMode((byte) 1);
            if (unit.isControllable && canEscape) {
                // using the escape item consumes one of it
                final int[] escapeJade = (int[]) dream.GameData.itemList.get(dream.GameData.itemList.selected);
                // A stack of 1 is removed from the bag rather than left at 0.
                if (escapeJade[1] > 1) {
                    escapeJade[1] -= 1;
                } else {
                    dream.GameData.itemList.remove(escapeJade);
                }
            }
        } else if (unit.actionTimer > 6) {
            // Hits start only once the attack window has reached its last frame.
            if (unit.getFrame() >= (unit.frameLength(unit.poseSequence) - 1)) {
                if (!unit.launched) {
                    for (int i = 0; i < side.size(); i++) {
                        final Combatant actor = (Combatant) side.get(i);
                        if (actor.targeted) {
                            showHitEffect(actor, i, unit, 0);
                            actor.itemStep = -1;
                        }
                    }
                    unit.launched = true;
                }
                for (int i = 0; i < side.size(); i++) {
                    final Combatant actor = (Combatant) side.get(i);
                    if (actor.targeted) {
                        // itemStep is a per-target step counter: -1 shows the escape notice, 0 spawns
                        // the effect, 1 waits for a marked frame and 2 finishes.
                        switch (actor.itemStep) {
                            case -1:
                                if (unit.usingItem && unit.actionId == 220) {
                                    dream.GameData.messageBox.show("逃跑了", 10, true);
                                }
                                actor.itemStep++;
                                break;
                            case 0:
                                addEffect(skillAnimFive, actor.posX, actor.posY, actor.posX, actor.posY + 1, true, true, 2, 0, 0, 0, 0, i, unit.actionId, -13, 0);
                                actor.itemStep++;
                                break;
                            case 1:
                                for (int j = 0; j < effectList.size(); j++) {
                                    final Npc npc = findEffect(i, -13, 0, unit.actionId);
                                    if (npc != null) {
                                        // The frame guard makes the effect apply at most once per
                                        // frame however many times the loop repeats.
                                        if (npc.lastHitFrame != npc.getFrame()) {
                                            if (npc.getPartCount(npc.poseSequence, npc.getFrame()) == 1) {
                                                npc.lastHitFrame = npc.getFrame();
                                                applySkillEffect(canEscape, unit, actor);
                                                actor.itemStep = 2;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // The move ends as soon as any one target reaches step 2.
                                unit.done = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (unit.done) {
            unit.lastHitFrame = 0;
            unit.setState(0);
            unit.setMode((byte) 0);
            returnHome(unit);
            clearHitCounts(heroes);
            clearHitCounts(enemyList);
            dimmed = false;
            // An escape with skill 240 leaves the unit in turnState 0 with cursorMode 0,
            // actionTimer unchanged and no timer advance. Other outcomes end the turn normally.
            if ((unit.actionId == 240) && unit.usingItem) {
                unit.turnState = 0;
                unit.setState(0);
                unit.setMode((byte) 0);
                unit.done = false;
                cursorMode = 0;
            } else {
                unit.turnState = 1;
                unit.actionTimer = 0;
                cursorMode = 5;
                spendAction(unit);
            }
            unit.usingItem = false;
            shownMessages.clear();
            if (autoBattle) {
                scriptStep = 0;
            }
        }
    }

    /**
     * Skill attack driven by unit.actionTimer: frame 1 starts the animation, frame 6 sets up hit
     * caps and launches any effect, frames after 6 position the unit and resolve hits. A
     * controllable unit hits enemyList; any other unit hits heroes.
     */
    private void runSkillAttack(Combatant unit) {
        BattleAssets battle = this;
        ObjectList list = unit.isControllable ? battle.enemyList : battle.heroes;
        unit.actionTimer++;
        if (unit.actionTimer == 1) {
            animateActor(unit, 1);
        }

        if (unit.actionTimer == 6) {
            loadSkillEffect(false, unit);
            ScriptData scriptData = GameData.skillTable;
            int skillId = unit.actionId;
            ScriptData table = scriptData;
            // The skill table is one flat array of rows `stride` wide; column 19 of the skill's
            // row is the most hits one target can take. For example, row index 3 with stride 24
            // reads element 3 × 24 + 19 = 91.
            unit.maxHits = scriptData.data[table.indexOf(skillId) * table.stride + 19];
            unit.lastHitFrame = -1;

            int i;
            Combatant other;
            // Reset every opponent's hit count and last-hit tick, so the cap and the once-per-tick
            // check below start fresh for this skill.
            for (i = 0; i < list.size(); ++i) {
                (other = (Combatant) list.get(i)).hits = 0;
                other.lastHitFrame = 0;
            }

            clearHitCounts(list);
            // Only controllable units pay the cost: getMpCost's value is stored in both
            // mpLoss and pendingMpLoss before trainSkillByDamage runs.
            if (unit.isControllable) {
                unit.mpLoss = getMpCost(unit.actionId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLoss;
                System.out.println(new StringBuffer().append("Attack.Mp_reduce = ").append(unit.mpLoss).toString());
                trainSkillByDamage((Hero) unit);
            }

            // deliveryMode picks the delivery: modes 0 and 2 launch an effect from the unit's home
            // offset here and end the frame; mode 1 moves the unit to the target instead.
            if (unit.deliveryMode == 0 || unit.deliveryMode == 2) {
                battle.addEffect(effectSprite, unit.homeX, unit.homeY, unit.homeX, unit.homeY + 1, true, false, 2, 0, 0, 0, 0, -1, unit.actionId, 2, 0);
                if (unit.isControllable && unit.deliveryMode == 0) {
                    unit.setState(18);
                    unit.setMode((byte) 3);
                }

                return;
            }
        } else if (unit.actionTimer > 6) {
            Npc npc;
            int idx;
            Combatant other;
            // launched false means the unit has not been placed beside a target yet. Placement
            // happens once, and hits are only checked from the next frame on.
            if (!unit.launched) {
                // Mode 1 places the unit at the first opponent with targeted set at once. Heroes
                // stand 20 further out on the target's right; others stand on its left.
                if (unit.deliveryMode == 1) {
                    for (idx = 0; idx < list.size(); ++idx) {
                        other = (Combatant) list.get(idx);
                        if (other.targeted) {
                            if (unit.isControllable) {
                                placeRightOf(unit, other, 20);
                            } else {
                                placeLeftOf(unit, other);
                            }

                            break;
                        }
                    }

                    unit.launched = true;
                    unit.setMode((byte) 1);
                    unit.setState(3);
                    return;
                }

                // Other modes wait for an effect tagged with this skill (skillId equal to the
                // skill id) to finish before placing the unit.
                for (int i = 0; i < battle.effectList.size(); ++i) {
                    npc = (Npc) battle.effectList.get(i);
                    if (npc.skillId == unit.actionId && npc.isLastFrame()) {
                        for (int j = 0; j < list.size(); ++j) {
                            other = (Combatant) list.get(j);
                            if (other.targeted) {
                                if (unit.isControllable) {
                                    placeRightOf(unit, other, 0);
                                } else {
                                    placeLeftOf(unit, other);
                                }

                                break;
                            }
                        }

                        unit.launched = true;
                        unit.setState(3);
                        unit.setMode((byte) 1);
                    }
                }

                return;
            }

            // Mode 1 goes home when its effect reaches the last tick of its current phase; other
            // modes go home when the unit's own animation finishes.
            if (unit.deliveryMode == 1) {
                npc = findEffect(-1, 2, 0, unit.actionId);
                if (npc != null && npc.getFrame() == npc.frameLength(npc.getSequence())) {
                    returnHome(unit);
                    unit.setMode((byte) 0);
                    unit.setState(0);
                }
            } else if (unit.isLastFrame()) {
                returnHome(unit);
                unit.setMode((byte) 0);
                unit.setState(0);
            }

            for (int i = 0; i < list.size(); ++i) {
                other = (Combatant) list.get(i);
                if (other.targeted) {
                    // Comparing against the unit's tick lets each target take at most one hit per
                    // animation tick. hits is then capped by the column-19 value.
                    if (hasHitTarget(unit, other, false) && other.lastHitFrame != unit.getFrame()) {
                        other.lastHitFrame = unit.getFrame();
                        if (unit.deliveryMode == 0) {
                            if (other.hits < unit.maxHits) {
                                if (unit.isControllable) {
                                    heroStrikes(unit, other, false, true);
                                } else {
                                    enemyStrikes(unit, other, false);
                                }

                                ++other.hits;
                            }
                        } else if (unit.deliveryMode == 1 || unit.deliveryMode == 2) {
                            int effectY = other.posY - other.getHeight(0) / 2;
                            int animIdx = 0;
                            switch (unit.actionId) {
                                case 14:
                                case 27:
                                    animIdx = 0;
                                    break;
                                case 15:
                                case 28:
                                    animIdx = 3;
                                    break;
                                case 17:
                                case 30:
                                    animIdx = 1;
                                    break;
                                case 29:
                                    animIdx = 4;
                                    break;
                                case 31:
                                    animIdx = 2;
                                    break;
                                default:
                                    break;
                            }

                            battle.addEffect(effectSprite, other.posX, effectY, other.posX, 287, true, false, 2, animIdx, 0, 0, 0, -1, unit.actionId, 2, 0);
                        }
                    }

                    // Each tagged effect overlapping the target can hit once per effect tick,
                    // under the same per-target cap. Reaching the cap sets that target's
                    // statusShown.
                    for (int j = 0; j < battle.effectList.size(); ++j) {
                        Npc npc2 = (Npc) battle.effectList.get(j);
                        if (npc2.skillId == unit.actionId && hasHitTarget(npc2, other, false) && npc2.lastHitFrame != npc2.getFrame()) {
                            npc2.lastHitFrame = npc2.getFrame();
                            if (other.hits < unit.maxHits) {
                                if (unit.isControllable) {
                                    heroStrikes(unit, other, false, true);
                                } else {
                                    enemyStrikes(unit, other, false);
                                }

                                ++other.hits;
                                if (other.hits == unit.maxHits) {
                                    other.statusShown = true;
                                }
                            }
                        }
                    }
                }
            }

            // Passing frame 20 ends the turn even if nothing set statusShown.
            if (unit.statusShown || unit.actionTimer > 20) {
                endAction(unit);
            }
        }
    }

    /**
     * True if any hit slot has flag 1 set to 1; a unit with no hits gives false.
     */
    private static boolean hasAttackBox(Combatant unit) {
        if (unit.getPartCount() > 0) {
            for (int i = 0; i < unit.getPartCount(); ++i) {
                if (unit.getPartAttribute(i, (byte) 1) == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain single-hit attack. In battleState 8 the pool is the unit's own side and the target is
     * taken from pool.allyTarget; otherwise the pool is the opposing side and the target is taken from
     * pool.selected.
     */
    private void runPlainAttack(Combatant unit) {
        Combatant target;
        ObjectList pool;
        if (battleState == 8) {
            pool = !unit.isControllable ? enemyList : heroes;
        } else {
            pool = unit.isControllable ? enemyList : heroes;
        }

        if (!autoBattle) {
            if (battleState == 8) {
                target = (Combatant) pool.get(pool.allyTarget);
            } else {
                target = (Combatant) pool.get(pool.selected);
                if (target == null) {
                    target = (Combatant) pool.get(pool.selected);
                }
            }
        } else if (battleState == 8) {
            target = (Combatant) pool.get(pool.allyTarget);
        } else {
            target = (Combatant) pool.get(pool.selected);
            if (target == null) {
                target = (Combatant) pool.get(pool.selected);
            }
        }

        unit.actionTimer++;
        if (unit.actionTimer == 1) {
            clearHitCounts(pool);
            // One hit only, tracked through the same hits cap as skills.
            unit.maxHits = 1;
            unit.lastHitFrame = -1;
            unit.posX -= 2;

            // The caption is drawn in white for both colour arguments.
            showMessage(false, "普通攻击", 16777215, 16777215);

            unit.lastHitFrame = -1;
            if (!autoBattle) {
                // chance for the target to evade, from how far its agility exceeds the attacker's
                boolean evaded;
                if (unit != null && target != null && !target.defending) {
                    // Agility, like luck, is the third combat stat (speedStat); the element is in element.
                    int attackerAgility = unit.linkedUnit.speedStat;
                    int targetAgility = target.linkedUnit.speedStat;
                    // Worked numbers: attacker 20, target 30 gives percentGap 50 and scaledGap 30;
                    // 55 < 30 fails, so chance is 30. Attacker 100, target 110 gives 10 and 30; 15
                    // < 30 holds, so chance is 10.
                    int percentGap = targetAgility > attackerAgility ? 100 * (targetAgility - attackerAgility) / attackerAgility : 0;
                    int scaledGap = targetAgility > attackerAgility ? 3 * (targetAgility - attackerAgility) : 0;
                    int chance = percentGap + 5 < scaledGap ? percentGap : scaledGap;
                    evaded = GameUtil.randomInt(0, 100) <= chance;
                } else {
                    evaded = false;
                }
                // evading carries the evade result for this attack. Frame 3 onward reads it to
                // make the attack miss.
                target.evading = evaded;
                // A target with ailment 3 never evades.
                if (target.ailment == 3) {
                    target.evading = false;
                    return;
                }
            }
        } else if (unit.actionTimer == 2) {
            // Frame 2 places the attacker beside the target, on the side that depends on which
            // team attacks.
            if (target != null) {
                if (unit.isControllable) {
                    placeRightOf(unit, target, 0);
                } else {
                    placeLeftOf(unit, target);
                }

                return;
            }
        } else if (unit.actionTimer >= 3) {
            if (unit.actionTimer == 3) {
                unit.setMode((byte) 1);
                unit.setState(3);
            }

            if (hasHitTarget(unit, target, false)) {
                if (target.evading) {
                    // An evading target steps back from its home spot (heroes +10, others −15) and
                    // shows the miss text instead of taking damage.
                    target.posX = target.homeX + (target.isControllable ? 10 : -15);
                    addDodgeText(target);
                } else if (target.hits < unit.maxHits) {
                    if (unit.isControllable) {
                        heroStrikes(unit, target, false, true);
                    } else {
                        enemyStrikes(unit, target, false);
                    }

                    ++target.hits;
                }
            }

            // The turn lasts at least 9 frames and then waits for the animation to finish. In
            // battleState 8 the unit is also marked turnDone.
            if (unit.isLastFrame() && unit.actionTimer >= 9) {
                if (battleState == 8) {
                    unit.turnDone = true;
                }

                endAction(unit);
            }
        }
    }

    /**
     * Applies a skill to dstUnit. With isItem, the steps come from itemScript; otherwise they
     * come from the skill table at the caster's selected skill level. Ids 220/34000, 230 and 240
     * are handled specially and return early.
     */
    private void applySkillEffect(boolean isItem, Combatant srcUnit, Combatant dstUnit) {
        Combatant dst = dstUnit;
        Combatant src = srcUnit;
        boolean item = isItem;
        BattleAssets battle = this;
        int amount = 0;
        if (item) {
            int skillId;
            if ((skillId = src.actionId) == 220) {
                // Moves the battle to state 4 and revives every hero in state 8 with one life.
                battle.battleState = 4;
                shownMessages.clear();
                battleTime = 0L;
                escaped = true;

                for (int i = 0; i < battle.heroes.size(); ++i) {
                    Hero hero;
                    if ((hero = (Hero) battle.heroes.get(i)).currentState == 8) {
                        hero.playerData.lives = 1;
                        hero.setState(0);
                    }
                }

                return;
            }

            if (skillId == 230) {
                for (int i = 0; i < battle.enemyList.size(); ++i) {
                    BattleActor foe;
                    // Ends any enemy with experience under 3000 that is not already taking damage,
                    // by giving it 99999 pending damage.
                    if ((foe = (BattleActor) battle.enemyList.get(i)).linkedUnit.frameId < 3000 && foe.incomingDamage == 0) {
                        foe.incomingDamage = 99999;
                        battle.addFloatingNumber(foe, true, foe.incomingDamage, 0);
                        battle.addHitSpark(foe, true);
                        foe.bonusDoubled = true;
                    }
                }

                return;
            }

            if (skillId == 240) {
                // Adds boostFactor times the current value. boosted lets the non-event path divide
                // power by boostFactor + 1 later.
                dst.attackBonus += dst.getX() * battle.boostFactor;
                dst.defenseBonus += dst.getZ() * battle.boostFactor;
                dst.boosted = true;
                return;
            }

            ObjectList steps = battle.itemScript.getEventSteps(skillId);
            int group;
            // Group 8 revives a downed target first, so that target also receives the steps below.
            // Group 6, or a group equal to the target's ailment, replaces ailment
            // with 7.
            if ((group = battle.itemScript.getGroup(skillId)) == 8) {
                if (dst.currentState == 8) {
                    dst.setState(0);
                    dst.linkedUnit.lives = 1;
                }
            } else if (group == 6 || group == dst.ailment) {
                dst.ailment = 7;
            }

            // Targets still in state 8 receive no steps.
            if (dst.currentState != 8) {
                for (int i = 0; i < steps.size(); ++i) {
                    int[] entry;
                    // Step layout: [0] kind, [1] 0 for a percent of a base stat or otherwise a
                    // flat value, [2] the amount, [3] the number of turns. More than one turn also
                    // registers the effect through queueBuff.
                    switch ((entry = (int[]) steps.get(i))[0]) {
                        case 1:
                            if (entry[1] == 0) {
                                setPendingHeal(dst, percentOf(dst.linkedUnit.maxHp, entry[2]));
                            } else {
                                setPendingHeal(dst, entry[2]);
                            }

                            amount = dst.pendingHeal;
                            break;
                        case 3:
                            if (entry[1] == 0) {
                                if (dst.isControllable) {
                                    dst.pendingRegen = percentOf(((Hero) dst).playerData.maxMp, entry[2]);
                                    amount = dst.pendingRegen;
                                }
                            } else {
                                dst.pendingRegen = entry[2];
                                amount = dst.pendingRegen;
                            }
                            break;
                        case 5:
                            dst.attackBonus = percentOf(dst.linkedUnit.attackStat, entry[2]);
                            dst.defenseBonus = percentOf(dst.linkedUnit.defenseStat, entry[2]);
                            break;
                        case 7:
                            dst.agilityBonus = percentOf(dst.linkedUnit.speedStat, entry[2]);
                            break;
                        default:
                            break;
                    }

                    if (entry[3] > 1) {
                        int bonus = 0;
                        int percent = entry[2];
                        switch (entry[0]) {
                            case 1:
                                bonus = percentOf(((Hero) dst).playerData.maxHp, percent);
                                break;
                            case 3:
                                bonus = percentOf(((Hero) dst).playerData.maxMp, percent);
                                break;
                            case 5:
                                bonus = percentOf(((Hero) dst).playerData.attackStat, percent);
                                break;
                            case 6:
                                bonus = percentOf(((Hero) dst).playerData.defenseStat, percent);
                                break;
                            case 7:
                                bonus = percentOf(((Hero) dst).playerData.speedStat, percent);
                                break;
                            default:
                                break;
                        }

                        battle.queueBuff(entry, entry[0], dst, bonus);
                    }

                    // amount keeps its value from earlier steps, because it is not cleared for
                    // each step.
                    if (amount > 0) {
                        if (entry[0] == 3) {
                            battle.addFloatingNumber(dst, false, amount, 2);
                        } else if (entry[0] == 1) {
                            battle.addFloatingNumber(dst, false, amount, 1);
                        }
                    }
                }

                return;
            }
        } else {
            int skillId;
            if ((skillId = src.actionId) == 34000) {
                battle.battleState = 4;
                shownMessages.clear();
                battleTime = 0L;
                escaped = true;

                for (int i = 0; i < battle.heroes.size(); ++i) {
                    Hero hero;
                    if ((hero = (Hero) battle.heroes.get(i)).currentState == 8) {
                        hero.playerData.lives = 1;
                        hero.setState(0);
                    }
                }

                return;
            }

            // Column 1 of the caster's selected skill entry is the skill level.
            int skillLevel = ((int[]) src.linkedUnit.skillList.get(src.linkedUnit.skillList.selected))[1];
            ObjectList effects = GameData.skillTable.getEffects(skillId, skillLevel);
            ScriptData scriptData = GameData.skillTable;
            int rowId = skillId;
            ScriptData table = scriptData;
            // Column 9 of the skill's row is its group, used the same way as the event path's
            // group.
            short group = scriptData.data[table.indexOf(rowId) * table.stride + 9];
            src.mpLoss = battle.getMpCost(skillId, skillLevel);
            src.pendingMpLoss = src.mpLoss;
            if (group == 8) {
                if (dst.currentState == 8) {
                    dst.setState(0);
                    dst.linkedUnit.lives = 1;
                }
            } else if (group == 6 || group == dst.ailment) {
                dst.ailment = 7;
            }

            for (int i = 0; i < effects.size(); ++i) {
                int[] entry;
                switch ((entry = (int[]) effects.get(i))[0]) {
                    case 1:
                        if (entry[1] == 0) {
                            if (entry[3] == 1) {
                                setPendingHeal(dst, percentOf(dst.linkedUnit.maxHp, entry[2]));
                                amount = dst.pendingHeal;
                            } else {
                                // When the effect is split over turns, only a 100 / entry[3]
                                // percent share lands now. This is integer division, so 3 turns
                                // gives 33 and the shares add up to less than the whole.
                                setPendingHeal(dst, percentOf(percentOf(dst.linkedUnit.maxHp, entry[2]), 100 / entry[3]));
                                amount = dst.pendingHeal;
                                queueBuff(entry, 1, dst, percentOf(((Hero) dst).playerData.maxHp, entry[2]));
                            }

                            // A hero caster earns skill points equal to a tenth of the amount
                            // applied.
                            if (src.isControllable) {
                                ((Hero) src).playerData.trainSkill(((Hero) src).playerData.skillList.selected, dst.pendingHeal / 10);
                            }
                        } else if (entry[3] == 1) {
                            int power = src.getZ();
                            if (src.boosted) {
                                // This undoes the skill-240 boost; with boostFactor 2, a getZ of 30
                                // becomes 10.
                                power /= battle.boostFactor + 1;
                            }

                            setPendingHeal(dst, power * entry[2] / 100);
                            amount = dst.pendingHeal;
                            if (src.isControllable) {
                                ((Hero) src).playerData.trainSkill(((Hero) src).playerData.skillList.selected, dst.pendingHeal / 10);
                            }
                        } else {
                            int power = src.getZ();
                            if (src.boosted) {
                                power /= battle.boostFactor + 1;
                            }

                            setPendingHeal(dst, percentOf(power * entry[2] / 100, 100 / entry[3]));
                            amount = dst.pendingHeal;
                            queueBuff(entry, 1, dst, percentOf(src.getZ(), entry[2]));
                            if (src.isControllable) {
                                ((Hero) src).playerData.trainSkill(((Hero) src).playerData.skillList.selected, dst.pendingHeal / 10);
                            }
                        }
                        break;
                    case 3:
                        switch (entry[1]) {
                            case 0:
                                // For example, max MP 80 with entry[2] 25 gives 20.
                                amount = dst.linkedUnit.maxMp * entry[2] / 100;
                                break;
                            case 1:
                                amount = entry[2];
                                break;
                            default:
                                break;
                        }

                        dst.pendingRegen = amount;
                        break;
                    default:
                        break;
                }

                if (amount > 0) {
                    if (entry[0] == 3) {
                        battle.addFloatingNumber(dst, false, amount, 2);
                    } else if (entry[0] == 1) {
                        battle.addFloatingNumber(dst, false, amount, 1);
                    }
                }
            }
        }

    }

    /**
     * Hits target from attacker. With lastHit false the damage only builds up in storedDamage. With
     * lastHit true that stored damage plus this hit moves into incomingDamage and the target goes to
     * state 6.
     */
    private void heroStrikes(Combatant attacker, Combatant target, boolean flag1, boolean lastHit) {
        if (autoBattle) {
            showScriptedHit(target, target.scriptedDamage, true, flag1);
        } else {
            target.actionTimer = 0;
            int dmg = calcDamage(attacker, target);
            // A reflecting target returns the damage to the attacker instead. Multi-hit attackers
            // (targetCount > 1) take a third of it, and at least 1.
            if (target.reflecting) {
                int pct = percentOf(dmg, 100);
                if (attacker.targetCount > 1) {
                    pct /= 3;
                }

                if (pct <= 0) {
                    pct = 1;
                }

                attacker.incomingDamage += pct;
                addFloatingNumber(attacker, false, pct, 0);
                addHitSpark(attacker, flag1);
                if (!attacker.evading) {
                    attacker.setState(6);
                }
            } else if (dmg == -999) {
                addDodgeText(target);
            } else {
                int amount;
                if ((amount = adjustDamage(attacker, target, flag1, dmg)) > 0) {
                    addFloatingNumber(target, attacker.isControllable, amount, 0);
                }

                addHitSpark(target, flag1);
                if (lastHit) {
                    target.incomingDamage += target.storedDamage;
                    target.storedDamage = 0;
                    target.incomingDamage += amount;
                    target.setState(6);
                } else {
                    target.storedDamage += amount;
                }

            }
        }
    }

    /**
     * Returns the damage dealt: 0 if the target is down, scriptedDamage in autoBattle, and 1 when the
     * damage is reflected.
     */
    private int enemyStrikes(Combatant attacker, Combatant target, boolean flag) {
        if (target.currentState == 8) {
            return 0;
        } else if (autoBattle) {
            showScriptedHit(target, target.scriptedDamage, false, false);
            return target.scriptedDamage;
        } else {
            int dmg = calcDamage(attacker, target);
            int pct;
            if (target.reflecting) {
                if ((pct = percentOf(dmg, 100)) <= 0) {
                    pct = 1;
                }

                attacker.incomingDamage += pct;
                addFloatingNumber(attacker, false, pct, 0);
                addHitSpark(attacker, flag);
                if (!attacker.evading) {
                    attacker.setState(6);
                }

                return 1;
            } else if (dmg == -999) {
                addDodgeText(target);
                return dmg;
            } else {
                // showBubble targets take nothing and send 30% back to the attacker.
                if (target.showBubble) {
                    pct = percentOf(dmg, 30);
                    attacker.incomingDamage += pct;
                    addFloatingNumber(attacker, false, pct, 0);
                    addHitSpark(attacker, flag);
                    if (!attacker.evading) {
                        attacker.setState(6);
                    }

                    return pct;
                } else {
                    dmg = adjustDamage(attacker, target, flag, dmg);
                    target.incomingDamage += dmg;
                    if (target.incomingDamage > 0) {
                        addFloatingNumber(target, false, dmg, 0);
                    }

                    addHitSpark(target, flag);
                    // A target that evaded (evading) does not switch to the hit state.
                    if (!target.evading) {
                        target.setState(6);
                    }

                    return dmg;
                }
            }
        }
    }

    /**
     * Target state first: 1 and 2 send the full damage back (2 only when flag is false); 4 and 5
     * halve it or turn half into target absorbed; 7 and 8 cancel it; 9 doubles it. The attacker's
     * state applies only if none of these returned.
     */
    private int adjustDamage(Combatant attacker, Combatant target, boolean flag, int damage) {
        switch (target.stateId) {
            case 1:
                if (flag) {
                    attacker.incomingDamage += damage;
                    addFloatingNumber(attacker, !attacker.isControllable, damage, 0);
                    addHitSpark(attacker, flag);
                    return 0;
                }
                break;
            case 2:
                if (!flag) {
                    attacker.incomingDamage += damage;
                    addFloatingNumber(attacker, !attacker.isControllable, damage, 0);
                    addHitSpark(attacker, flag);
                    return 0;
                }
                break;
            case 4:
                if (flag) {
                    // Integer halving, so 41 becomes 20.
                    return damage / 2;
                }

                target.absorbed += damage / 2;
                addFloatingNumber(target, !target.isControllable, target.absorbed, 1);
                return 0;
            case 5:
                if (!flag) {
                    return damage / 2;
                }

                target.absorbed += damage / 2;
                addFloatingNumber(target, target.isControllable, target.absorbed, 1);
                return 0;
            case 7:
                if (!flag) {
                    return 0;
                }
                break;
            case 8:
                if (flag) {
                    return 0;
                }
                break;
            case 9:
                return damage << 1;
            default:
                break;
        }

        switch (attacker.stateId) {
            case 3:
                System.out.println(new StringBuffer().append("Fight::cal_boss_state    beAttack.isDefend = ").append(target.defending).toString());
                if (target.defending) {
                    damage *= 5;
                }
                break;
            case 6:
                // Attacker state 6 is an instant kill (99999) unless the target is defending, which
                // holds it to 1.
                if (target.defending) {
                    return 1;
                }

                return 99999;
            default:
                break;
        }

        return damage;
    }

    private static void placeRightOf(Combatant attacker, Combatant target, int gap) {
        // Places the attacker right of the target: target 100 wide 40, attacker 30 wide, gap 20
        // gives 100 + 20 + 20 + 10 = 150.
        attacker.posX = gap + target.posX + target.getWidth(0) / 2 + attacker.getWidth(0) / 3;
        attacker.posY = target.posY + 3;
    }

    private static void placeLeftOf(Combatant attacker, Combatant target) {
        attacker.posX = target.posX - target.getWidth(0) / 2 - attacker.getWidth(0) / 3;
        attacker.posY = target.posY + 3;
    }

    /**
     * Sends the unit back to its home offsets and also clears the shared bonus counters.
     */
    private static void returnHome(Combatant unit) {
        unit.posX = unit.homeX;
        unit.posY = unit.homeY;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Enemy-side controller; it does nothing while active is true. Each frame it acts for the
     * enemy at enemyList.selected, and it waits while that enemy still has pending hits.
     */
    private void updateEnemyTurn() {
        if (!active) {
            if (enemyList.size() > 0) {
                BattleActor current;
                if ((current = (BattleActor) enemyList.get(enemyList.selected)).pendingHpLoss != 0) {
                    return;
                }

                outer:
                switch (current.turnState) {
                    case 0: {
                        BattleActor foe = current;
                        BattleAssets battle = this;
                        if (heroes.size() > 0 && foe.currentState == 0) {
                            if (foe.isDefeated) {
                                foe.turnDone = true;
                            } else {
                                for (int i = 0; i < battle.heroes.size(); ++i) {
                                    Hero hero;
                                    // The choice waits until no living hero is still taking damage
                                    // or being defeated.
                                    if ((hero = (Hero) battle.heroes.get(i)).currentState != 8 && (hero.isDefeated || hero.incomingDamage > 0)) {
                                        break outer;
                                    }
                                }

                                int chance = 40;
                                // Enemies with experience over 3000 always try a skill; others try
                                // one 40% of the time, and only if they have any skills.
                                if (foe.linkedUnit.frameId > 3000) {
                                    chance = 100;
                                }

                                if (GameUtil.randomInt(0, 100) <= chance && foe.enemy.skillList.size() > 0) {
                                    foe.enemy.skillList.selected = GameUtil.randomInt(0, foe.enemy.skillList.size() - 1);
                                    int skillId = ((int[]) foe.enemy.skillList.get(foe.enemy.skillList.selected))[0];
                                    battle.pickHeroTargets(GameData.skillTable.getType(skillId));
                                    battle.castSkill(foe, skillId);
                                } else {
                                    battle.pickHeroTargets(1);
                                    foe.actionType = 1;
                                }

                                shownMessages.clear();
                                // turnState 2 makes the following frames run dispatchEnemyAction for
                                // this enemy.
                                foe.turnState = 2;
                                foe.actionTimer = 0;
                                battle.clearHitCounts(battle.heroes);
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The next enemy that is neither turnDone nor defeated takes over. Once
                        // none is left and heroes have no hit damage pending, the battle moves to
                        // state 5.
                        for (int i = 0; i < enemyList.size(); ++i) {
                            BattleActor foe;
                            if (!(foe = (BattleActor) enemyList.get(i)).turnDone && !foe.isDefeated) {
                                enemyList.selected = i;
                                foe.setState(0);
                                return;
                            }
                        }

                        for (int i = 0; i < heroes.size(); ++i) {
                            if (((Hero) heroes.get(i)).incomingHitDamage != 0) {
                                return;
                            }
                        }

                        shownMessages.clear();
                        battleState = 5;
                        battleTime = 0L;
                        break;
                    }
                    case 2:
                        dispatchEnemyAction(current);
                        return;
                    default:
                        break;
                }

            }
        }
    }

    private void tickAilment(Combatant actor) {
        int queue = 0;

        // ailment picks which ailmentTicks queue applies this turn. Mode 9 applies nothing
        // but still consumes from queue 0, and unknown modes return before any queue changes.
        switch (actor.ailment) {
            case 1:
                queue = 0;
                if (actor.ailmentTicks[0] != null) {
                    actor.incomingDamage += actor.ailmentTicks[0][0];
                    actor.setState(6);
                    addFloatingNumber(actor, !actor.isControllable, actor.ailmentTicks[0][0], 0);
                    addAilmentEffect(actor.ailment, actor);
                } else {
                    // An empty queue 0 leaves ailment unchanged, so mode 1 is retried on
                    // the next call.
                    return;
                }
                break;
            case 2:
                queue = 1;
                actor.incomingDamage++;
                actor.setState(6);
                addFloatingNumber(actor, !actor.isControllable, 1, 0);
                addAilmentEffect(actor.ailment, actor);
                break;
            case 3:
                queue = 2;

                if (actor.isControllable) {
                    actor.mpLoss = actor.ailmentTicks[2][0];
                    actor.pendingMpLoss = actor.mpLoss;
                    addFloatingNumber(actor, !actor.isControllable, actor.mpLoss, 2);
                }

                actor.turnDone = true;
                actor.turnState = 1;
                addAilmentEffect(actor.ailment, actor);
                break;
            case 4:
                queue = 3;
                actor.agilityBonus = -percentOf(actor.linkedUnit.speedStat, 30);
                actor.incomingDamage += actor.ailmentTicks[3][0];
                actor.setState(6);
                addFloatingNumber(actor, !actor.isControllable, actor.ailmentTicks[3][0], 0);
                addAilmentEffect(actor.ailment, actor);
                break;
            case 5:
                queue = 4;
                addAilmentEffect(actor.ailment, actor);
                actor.turnDone = true;
                actor.turnState = 1;
                break;
            case 9:
                break;
            default:
                return;
        }

        // For units with frameId above 3000 the queue collapses to its last entry, which the
        // consumption below then removes, so one call empties it. For example [5, 3, 2] becomes
        // [2] and then null, and only the head 5 was applied above.
        if (actor.linkedUnit.frameId > 3000 && actor.ailmentTicks[queue] != null && actor.ailmentTicks[queue].length > 1) {
            int[] kept = new int[1];
            System.out.println(new StringBuffer().append("Fight::setContinueEstate Index = ").append(queue).append(", unit.continueEstate[Index].length = ").append(actor.ailmentTicks[queue].length)
                .toString());
            kept[0] = actor.ailmentTicks[queue][actor.ailmentTicks[queue].length - 1];
            actor.ailmentTicks[queue] = kept;
        }

        // Mode 2 never consumes its queue here, so the same slot keeps its entries on later calls.
        if (actor.ailment == 2) {
            return;
        } else if (actor.ailmentTicks[queue] != null) {
            if (actor.ailmentTicks[queue].length > 1) {
                int[] rest = new int[actor.ailmentTicks[queue].length - 1];

                for (int i = 0; i < rest.length; i++) {
                    rest[i] = actor.ailmentTicks[queue][i + 1];
                }

                actor.ailmentTicks[queue] = rest;
                return;
            } else {
                actor.ailmentTicks[queue] = null;
                actor.ailment = 7;
                return;
            }
        } else {
            return;
        }
    }

    private void tickBuffs(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Combatant actor;

            if ((actor = (Combatant) list.get(i)).boosted) {
                actor.boosted = false;
                // The offsets are undone with the old attackStat and defenseStat before one of five
                // linked-unit fields, picked at random, drops by one.
                actor.attackBonus -= actor.linkedUnit.attackStat * boostFactor;
                actor.defenseBonus -= actor.linkedUnit.defenseStat * boostFactor;
                int choice;
                switch (choice = GameUtil.randomInt(0, 4)) {
                    case 0:
                        actor.linkedUnit.attackStat--;
                        break;
                    case 1:
                        actor.linkedUnit.speedStat--;
                        break;
                    case 2:
                        actor.linkedUnit.defenseStat--;
                        break;
                    case 3:
                        actor.linkedUnit.maxHp--;
                        break;
                    case 4:
                        actor.linkedUnit.maxMp--;
                        break;
                }
            }

            for (int j = 0; j < actor.buffTicks.length; j++) {
                if (actor.buffTicks[j] != null) {
                    int[][] cache;
                    int slot;
                    int[] result;

                    // A unit in state 8 has all effect queues dropped without applying their
                    // heads.
                    if (actor.currentState == 8) {
                        cache = actor.buffTicks;
                        slot = j;
                        result = null;
                    } else {
                        cache = actor.buffTicks;
                        slot = j;
                        Combatant target = actor;
                        int kind = j;
                        BattleAssets battle = this;
                        int[] rest = null;

                        int length;

                        // A zero-length queue is replaced by null, and nothing is applied.
                        if ((length = target.buffTicks[kind].length) <= 0) {
                            result = null;
                        } else {
                            // Apply the head value of the effect queue
                            switch (kind) {
                                case 0:
                                    setPendingHeal(target, target.buffTicks[kind][0]);
                                    battle.addFloatingNumber(target, false, target.pendingHeal, 1);
                                    break;
                                case 1: {
                                    target.pendingRegen = target.buffTicks[kind][0];
                                    battle.addFloatingNumber(target, false, target.pendingRegen, 2);
                                    break;
                                }
                                case 2:
                                    target.attackBonus = target.buffTicks[kind][0];
                                    break;
                                case 3:
                                    target.defenseBonus = target.buffTicks[kind][0];
                                    break;
                                case 4:
                                    target.agilityBonus = target.buffTicks[kind][0];
                                    break;
                                case 5:
                                    if (target.buffTicks[kind] != null) {
                                        target.showBubble = true;
                                    }
                                    break;
                                case 6:
                                    target.statusShown = true;
                                    break;
                            }

                            // Each slot is a queue consumed one entry per call.
                            if (length > 1) {
                                rest = new int[length - 1];

                                for (int k = 0; k < rest.length; k++) {
                                    rest[k] = target.buffTicks[kind][k + 1];
                                }
                            } else {
                                // Last entry consumed: clear the effect
                                switch (kind) {
                                    case 5:
                                        target.showBubble = false;
                                        break;
                                    case 6:
                                        target.statusShown = false;
                                        break;
                                    case 2:
                                        target.attackBonus = 0;
                                        break;

                                    case 3:
                                        target.defenseBonus = 0;
                                        break;

                                    case 4:
                                        target.agilityBonus = 0;
                                        break;
                                }
                            }

                            result = rest;
                        }
                    }

                    cache[slot] = result;
                }
            }
        }
    }

    private int getMpCost(int value, int level) {
        return GameData.skillTable.calcDamage(value, level);
    }

    private void resetUnits(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            Combatant actor = (Combatant) list.get(i);

            // Under auto battle the running flag is kept, so units carry on without input.
            if (!autoBattle) {
                actor.defending = false;
            }

            returnHome(actor);

            // Units in state 8 keep their state and are only marked turnDone.
            if (actor.currentState != 8) {
                actor.setState(0);
                actor.setMode((byte) 0);
                actor.turnState = 0;
            } else {
                actor.turnDone = true;
            }
        }

        // The cursor goes back to the first entry.
        list.selected = 0;
    }

    private void pickHeroTargets(int count) {
        ObjectList alive = new ObjectList();

        for (int i = 0; i < heroes.size(); i++) {
            Combatant actor;

            (actor = (Combatant) heroes.get(i)).targeted = false;

            if (actor.currentState != 8 && !actor.isDefeated) {
                alive.add(actor);
            }
        }

        // This keeps at most count living actors, chosen at random. If count is at least the
        // number alive, all of them stay.
        while (alive.size() > count) {
            alive.removeAt(GameUtil.randomInt(0, alive.size() - 1));
        }

        int found = 0;

        for (int j = 0; j < alive.size(); j++) {
            Combatant actor;

            (actor = (Combatant) alive.get(j)).targeted = true;

            // The cursor lands on the first chosen actor. If none is alive, selected keeps its old
            // value.
            if (found == 0) {
                heroes.selected = heroes.indexOf(actor);
                found = 1;
            }
        }
    }

    private void selectFirstReady() {
        // Scanning downward and overwriting leaves selected on the lowest matching index. If
        // nothing matches it is unchanged, and every entry must be a Hero.
        for (int i = heroes.size() - 1; i >= 0; i--) {
            Hero ally;

            if ((ally = (Hero) heroes.get(i)).currentState != 8 && !ally.turnDone) {
                heroes.selected = i;
            }
        }
    }

    private static void removeDead(ObjectList list) {
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                Combatant actor;

                if ((actor = (Combatant) list.get(i)).currentState == 11 || actor == null) {
                    list.removeAt(i);
                    list.selected = 0;
                    // The index steps back so the entry that shifted into this slot is checked
                    // too. Any removal also resets the cursor to 0.
                    i--;
                }
            }
        }
    }

    private void useItem(Combatant actor, int itemId) {
        int targetCount = itemScript.getValue(itemId);
        actor.targetCount = targetCount;
        actor.actionId = itemId;
        actor.usingItem = true;
        actor.actionType = 5;
        actor.done = false;
        actor.launched = false;
        actor.actionTimer = 0;

        // Item 220 is refused under auto battle or auto play, and while any enemy has frameId
        // above 3000.
        if (actor.actionId == 220) {
            if (autoBattle || autoPlay) {
                queuedMessages.clear();
                showMessage(true, "现在不能使用", 16777215, 16777215);
                actor.actionId = -1;
                finished = false;
                return;
            }

            for (int i = 0; i < enemyList.size(); i++) {
                BattleActor unit;

                if ((unit = (BattleActor) enemyList.get(i)).enemy.frameId > 3000) {
                    queuedMessages.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }
            }
        }

        // Items 250 and 260 are always refused in battle, and 240 is refused once the actor is
        // already attacking.
        if (actor.actionId == 260 || actor.actionId == 250) {
            queuedMessages.clear();
            showMessage(true, "战斗时不可用", 16777215, 16777215);
            return;
        } else if (actor.actionId == 240 && actor.boosted) {
            queuedMessages.clear();
            showMessage(true, "无法再使用", 16777215, 16777215);
            return;
        } else {
            this.cursorMode = 2;

            if (autoBattle) {
                this.cursorMode = 3;
            } else {
                // The item's effect-layer value is used as the number of targets to mark.
                markTargets(targetCount, this.heroes);
            }

            if (actor.actionId == 230) {
                this.cursorMode = 1;
                markTargets(targetCount, this.enemyList);
            }

            return;
        }
    }

    private void castSkill(Combatant actor, int skillId) {
        int targetCount = GameData.skillTable.getCooldown(skillId);
        actor.targetCount = targetCount;
        actor.actionId = skillId;
        actor.usingItem = false;
        actor.actionTimer = 0;
        int primaryMode, secondaryMode;

        if (actor.isControllable) {
            primaryMode = 2;
            secondaryMode = 1;
        } else {
            primaryMode = 1;
            secondaryMode = 2;
        }

        int id = skillId;
        GameObject lookup = actor.linkedUnit;
        int index = 0;
        int level;

        // Find the learned level of this skill, defaulting to 1
        while (true) {
            if (index >= lookup.skillList.size()) {
                level = 1;
                break;
            } else if (((int[]) lookup.skillList.get(index))[0] == id) {
                level = ((int[]) lookup.skillList.get(index))[1];
                break;
            } else {
                index++;
            }
        }

        int[] firstEffect;
        actor.skillLevel = level;

        // Only controllable actors outside auto battle are checked against linkedUnit.mp. The
        // message is only queued when no other message is pending, so it appears once.
        if (!autoBattle && actor.isControllable && actor.linkedUnit.mp < getMpCost(actor.actionId, actor.skillLevel)) {
            if (queuedMessages.size() == 0) {
                showMessage(true, "灵力不足", 16711680, 16777215);
            }

            return;
        }

        firstEffect = (int[]) GameData.skillTable.getEffects(skillId, actor.skillLevel).get(0);
        
        System.out.println(new StringBuffer().append("MainCanvas.skill.getFightType(SkillID) = ").append(GameData.skillTable.getType(skillId)).toString());
        
        // Every branch sets actionType equal to the fight type.
        switch (GameData.skillTable.getType(skillId)) {
            case 4:
                this.cursorMode = secondaryMode;
                actor.actionType = 4;
                actor.done = false;
                actor.launched = false;
                break;
            case 3:
            case 7:
                actor.actionType = GameData.skillTable.getType(skillId);
                this.cursorMode = secondaryMode;
                actor.done = false;
                actor.launched = false;
               break;
            case 1:
                this.cursorMode = secondaryMode;
                actor.actionType = 1;
                break;
            case 5:
                actor.done = false;
                actor.launched = false;
                actor.actionType = 5;
                this.cursorMode = primaryMode;
                break;
            case 2:
                actor.actionType = 2;
                actor.deliveryMode = 0;

                // Under fight type 2 only the listed skill ids set deliveryMode to 1.
                switch (skillId) {
                    case 3:
                    case 18:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        actor.deliveryMode = 1;
                        break;

                    default:
                        actor.deliveryMode = 0;
                        break;
                }
                this.cursorMode = secondaryMode;
                actor.done = false;
                actor.launched = false;
                break;
            case 6:
                this.cursorMode = primaryMode;
                actor.actionType = 6;
                // Skill -100 returns here, so maxHits and the later target marking are skipped.
                if (skillId == -100) {
                    this.cursorMode = 3;
                    if (actor.isControllable) {
                        markTargets(targetCount, this.enemyList);
                    }
                    return;
                }
                break;
        }
        // Skills cast by units that are not controllable always end in cursor mode 3.
        if (!actor.isControllable) {
    		this.cursorMode = 3;
    	}
        if (autoBattle) {
            this.cursorMode = 3;

            // In auto battle, targets are marked only when targetCount is above 1. Types 5
            // and 6 mark the caster's own side, and the rest mark the opposing side.
            if (targetCount > 1) {
                if (actor.actionType != 5 && actor.actionType != 6) {
                    if (!actor.isControllable) {
                        markTargets(targetCount, this.heroes);
                    } else {
                        markTargets(targetCount, this.enemyList);
                    }
                } else if (actor.isControllable) {
                    markTargets(targetCount, this.heroes);
                } else {
                    markTargets(targetCount, this.enemyList);
                }
            }

            actor.maxHits = firstEffect[3];
            return;
        } else if (GameData.skillTable.getType(skillId) != 5 && actor.actionType != 6) {
            actor.maxHits = firstEffect[3];

            if (actor.isControllable) {
                markTargets(targetCount, this.enemyList);
            }
        } else {
            actor.maxHits = 1;

            if (actor.isControllable) {
                markTargets(targetCount, this.heroes);
            }
        }

        actor.actionTimer = 0;
    }

    private void rotateForward(ObjectList list) {
        // The list must not be empty. The targeted flags move one place toward higher indices
        // and wrap, so [T, F, F] becomes [F, T, F].
        boolean lastFacing = ((Combatant) list.get(list.size() - 1)).targeted;

        for (int i = list.size() - 1; i >= 0; i--) {
            if (i == 0) {
                ((Combatant) list.get(i)).targeted = lastFacing;
            } else {
                ((Combatant) list.get(i)).targeted = ((Combatant) list.get(i - 1)).targeted;
            }
        }

        // The heroes list keeps its cursor in allyTarget and other lists in selected; both wrap from the
        // last index to 0.
        if (list != this.heroes) {
            list.selected = ++list.selected > list.size() - 1 ? 0 : list.selected;
        } else {
            list.allyTarget = ++list.allyTarget > list.size() - 1 ? 0 : list.allyTarget;
        }
    }

    private void rotateBackward(ObjectList list) {
        // This is the mirror of rotateForward: flags move one place toward index 0, the first flag
        // wraps to the end, and the cursor steps back with wrap to size - 1.
        boolean firstFacing = ((Combatant) list.get(0)).targeted;

        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                ((Combatant) list.get(i)).targeted = firstFacing;
            } else {
                ((Combatant) list.get(i)).targeted = ((Combatant) list.get(i + 1)).targeted;
            }
        }

        if (list != this.heroes) {
            list.selected = --list.selected < 0 ? list.size() - 1 : list.selected;
        } else {
            list.allyTarget = --list.allyTarget < 0 ? list.size() - 1 : list.allyTarget;
        }
    }

    private static void markTargets(int count, ObjectList list) {
        // When more targets are asked for than exist, every living entry is selected and fallen
        // ones are unselected.
        if (count > list.size()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Combatant actor;
                (actor = (Combatant) list.get(i)).targeted = true;
                if (actor.currentState != 8 && !actor.isDefeated) {
                    actor.launched = false;
                    actor.done = false;
                } else {
                    actor.targeted = false;
                }
            }
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            ((Combatant) list.get(i)).targeted = false;
            ((Combatant) list.get(i)).launched = false;
            ((Combatant) list.get(i)).done = false;
        }
        // A count of 1 selects only the cursor entry, and a count of 0 leaves everything
        // unselected.
        if (count == 1) {
            for (int i = 0; i < list.size(); i++) {
                if (i == list.selected) {
                    ((Combatant) list.get(i)).targeted = true;
                    ((Combatant) list.get(i)).launched = false;
                    ((Combatant) list.get(i)).done = false;
                }
            }
        } else {
            // Larger counts select the first count entries, including fallen ones, but only living
            // ones get their hit flags reset.
            for (int i = 0; i < count; i++) {
                Combatant actor = (Combatant) list.get(i);
                ((Combatant) list.get(i)).targeted = true;
                if (actor.currentState != 8 && !actor.isDefeated) {
                    ((Combatant) list.get(i)).launched = false;
                    ((Combatant) list.get(i)).done = false;
                }
            }
        }
    }

    public final void drawDigits(Graphics graphics, int value, int x, int y, int style, int colorIndex) {
        // The clip is saved here and restored at the end, so the caller's clip survives the glyph
        // draws.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        byte[] bs = GameUtil.toDigitBytes(value);

        switch (style) {
            case 1:
                // The run is centred on x at 7 pixels per digit, so 3 digits start 10 pixels left
                // of x.
                int totalWidth = 7 * bs.length / 2;
                int offset = 0;

                for (int i = 0; i < bs.length; i++) {
                    byte digit = bs[i];
                    int colorIdx = colorIndex;
                    int ty = y - 6;
                    int tx = x + offset - totalWidth;
                    byte b2 = digit;
                    Graphics graphics1 = graphics;
                    // Glyph strip layout: 0 at x 0 with width 8, 1 at x 8 with width 5, and digit
                    // d of 2 or more at 13 + (d - 2) * 8, so 4 is at 29.
                    int sx = 0 + (b2 << 3);
                    int sw = 8;

                    // The digit "1" is narrower, so later glyphs are shifted
                    if (b2 == 1) {
                        sw = 5;
                    }

                    if (b2 > 1) {
                        sx = 13 + (b2 - 2 << 3);
                    }

                    if (digitImage != null) {
                        // Rows are 11 pixels tall. Indices 2 and 3 use row 0, index 0 uses row 11
                        // and index 1 uses row 22; other indices draw nothing.
                        switch (colorIdx) {
                            case 2:
                            case 3:
                                GameUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 0, sw, 11);
                                break;
                            case 1:
                                GameUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 22, sw, 11);
                                break;
                            case 0:
                                GameUtil.drawImageRegion(graphics1, digitImage, tx, ty, sx, 11, sw, 11);
                                break;
                        }
                    }

                    if (bs[i] == 1) {
                        offset += 5;
                    } else {
                        offset += 7;
                    }
                }

                break;
            // Style 2 draws left-aligned from the font frames, advancing 6 pixels per digit or 5
            // for a 1. Other styles draw nothing.
            case 2:
                offset = 0;

                for (int i = 0; i < bs.length; i++) {
                    byte digit = bs[i];
                    int py = y;
                    int px = x + offset;
                    byte b2 = digit;
                    Graphics graphics1 = graphics;
                    BattleAssets battle = this;
                    GameUtil.drawImageRegion(graphics1, GameData.fontImage, px, py, GameData.fontOffsets[b2 + 0]);

                    if (bs[i] == 1) {
                        offset += 5;
                    } else {
                        offset += 6;
                    }
                }

                break;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void updateEnemyHit(BattleActor unit, int time) {
        if (unit.currentState == 0 && unit.ailmentPending) {
            if (!unit.isDefeated) {
                addAilmentEffect(unit.ailment, unit);
            }

            unit.ailmentPending = false;
        }

        if (unit.currentState != 6) {
            return;
        }

        // hitShakeTime counts frames spent in state 6.
        unit.hitShakeTime++;

        if (unit.hitShakeTime == 1) {
            // The shake starts at -8 from homeX, and posX is snapped back to homeX when it
            // ends.
            unit.shakeAmplitude = -8;
            unit.posX = unit.homeX;
            return;
        } else if (unit.hitShakeTime > 1) {
            if (unit.shakeAmplitude != 0) {
                unit.posX += unit.shakeAmplitude;
                unit.shakeAmplitude = decay(unit.shakeAmplitude, 1);
                return;
            } else {
                // Once the shake dies out, the damage received during it is handed to draw
                // (pendingHpLoss) and the incoming total is cleared.
                unit.posX = unit.homeX;
                unit.hitShakeTime = 0;
                unit.setState(0);
                unit.pendingHpLoss += unit.incomingDamage;
                unit.incomingDamage = 0;

                if (unit.isDefeated) {
                    queuedMessages.clear();
                    showMessage(true, new StringBuffer().append(unit.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
                    awardExp(unit);
                }
            }

            return;
        } else {
            return;
        }
    }

    private void updateHeroHit(Hero ally, int amplitude) {
        if (ally.currentState == 0 && ally.ailmentPending) {
            addAilmentEffect(ally.ailment, ally);
            ally.ailmentPending = false;
        }

        // A unit with no hp left is clamped to 0 and put into state 8 before the state 6 check,
        // so no shake runs for it.
        if (ally.linkedUnit.hp <= 0) {
            ally.linkedUnit.hp = 0;
            ally.setState(8);
        }

        if (ally.currentState != 6) {
            return;
        }

        ally.hitShakeTime++;

        if (ally.hitShakeTime == 1) {
            // The caller sets the starting amplitude. A value of 0 ends the shake on the next
            // frame.
            ally.shakeAmplitude = amplitude;
            return;
        } else if (ally.hitShakeTime > 1) {
            if (ally.shakeAmplitude != 0) {
                ally.posX += ally.shakeAmplitude;
                ally.shakeAmplitude = decay(ally.shakeAmplitude, 1);
                return;
            } else {
                returnHome(ally);
                ally.hitShakeTime = 0;
                ally.setState(0);
                ally.incomingHitDamage += ally.incomingDamage;
                ally.incomingDamage = 0;

                if (ally.isDefeated) {
                    queuedMessages.clear();
                    showMessage(true, new StringBuffer().append(ally.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
                }
            }

            return;
        } else {
            return;
        }
    }

    // Flips the sign and shrinks the magnitude by one, giving a damped shake
    private static int decay(int value, int step) {
        if (1 > Math.abs(value)) {
            return 0;
        } else if (Math.abs(value) > 0) {
            if (value > 0) {
                return -(value - 1);
            } else {
                return -value - 1;
            }
        } else {
            return 0;
        }
    }

    private static boolean hasHitTarget(Combatant attacker, Combatant target, boolean checkBoxes) {
        if (target != null && attacker != null) {
            // Targets in state 8 or 11 can be hit only if they are controllable.
            if (target.currentState != 8 && target.currentState != 11 || target.isControllable) {
                if (attacker.getPartCount() <= 0) {
                    return false;
                }

                if (attacker.getPartCount() > 0) {
                    for (int i = 0; i < attacker.getPartCount(); i++) {
                        // Attack boxes have type 1 and body boxes have type 0, with fields 2 to 5
                        // giving x, y, width and height relative to the position. Without
                        // checkBoxes, any attack box counts as a hit.
                        if (attacker.getPartAttribute(i, (byte) 1) == 1) {
                            if (!checkBoxes) {
                                return true;
                            }

                            if (target.getPartCount() > 0) {
                                for (int j = 0; j < target.getPartCount(); j++) {
                                    if (target.getPartAttribute(j, (byte) 1) == 0) {
                                        if (GameUtil.rectsIntersect(attacker.posX + attacker.getPartAttribute(i, (byte) 2), attacker.posY + attacker.getPartAttribute(i, (byte) 3), attacker.getPartAttribute(i, (byte) 4),
                                            attacker.getPartAttribute(i, (byte) 5), target.posX + target.getPartAttribute(j, (byte) 2), target.posY + target.getPartAttribute(j, (byte) 3), target.getPartAttribute(j, (byte) 4),
                                            target.getPartAttribute(j, (byte) 5))) {
                                                return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return false;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Advances the skill of the acting unit by one step, choosing the handler
     * by the unit's category and skill id.
     */
    private void dispatchHeroAction(Hero unit) {
        switch (unit.actionType) {
            case 1:
                runPlainAttack(unit);
                return;
            case 2:
                runSkillAttack(unit);
                return;
            case 3:
                switch (unit.actionId) {
                    case 1: {
                        unit.actionTimer++;

                        // beginSkill runs on every call of the skill, not only the first.
                        // Thresholds such as 5 are counts of calls.
                        ObjectList targets = beginSkill(unit, true, 5);

                        if (unit.actionTimer == 5) {
                            unit.setState(3);
                        } else if (unit.actionTimer > 5) {
                            for (int i = 0; i < targets.size(); i++) {
                                Combatant target = (Combatant) targets.get(i);
                                if (!target.targeted) {
                                    continue;
                                }

                                // skillStep is one counter for all targets. A step advanced
                                // while handling one target changes the step that later targets
                                // see in the same pass.
                                switch (skillStep) {
                                    case 0: {
                                        Npc npc = findEffect(i, -13, 1, unit.actionId);
                                        if (npc == null && hasAttackBox(unit)) {
                                            // Adds the first effect for this target, sub 1, at
                                            // half the target's frame height. It is added only
                                            // after the unit's own animation has triggered and
                                            // only while no such effect exists. Effects are keyed
                                            // by id (target index), type, sub and skill id.
                                            addEffect(effectSprite, target.posX, target.posY - target.getHeight(target.poseSequence) / 2, target.posX, target.posY - 1, true, true, 2, 0, 0, 0, 0, i, unit.actionId, -13, 1);

                                            skillStep++;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        Npc npc = findEffect(i, -13, 1, unit.actionId);
                                        // launched marks here that the sub-2 effect has been
                                        // added. Steps 2 and 3 test it.
                                        if (!unit.launched && npc != null && npc.getFrame() >= 1) {
                                            unit.launched = true;

                                            addEffect(effectSprite, target.posX, target.posY - target.getHeight(target.poseSequence) / 2, target.posX, 320, true, true, 2, 1, 0, 0, 0, i, unit.actionId, -13, 2);

                                            skillStep++;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Npc npc = findEffect(i, -13, 2, unit.actionId);
                                        if (unit.launched && npc != null && hasAttackBox(npc)
                                                && target.hits < unit.maxHits) {
                                            target.hits++;

                                            if (unit.isControllable) {
                                                heroStrikes(unit, target, true, true);
                                            } else {
                                                enemyStrikes(unit, target, true);
                                            }

                                            whiteFlash = true;

                                            skillStep++;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        Npc npc = findEffect(i, -13, 2, unit.actionId);
                                        // The skill ends once the sub-2 effect is gone. done
                                        // acts as the finished flag that triggers endAction
                                        // below.
                                        if (unit.launched && npc == null) {
                                            unit.done = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (unit.done) {
                            endAction(unit);
                        }
                        return;
                    }
                    case 2:
                    case 7:
                    case 10:
                    case 11: {
                        unit.actionTimer++;
                        ObjectList targets = beginSkill(unit, false, 5);
                        if (unit.actionTimer > 5) {
                            switch (skillStep) {
                                case 0:
                                    unit.setState(3);
                                    skillStep++;
                                    break;
                                case 1:
                                    if (hasAttackBox(unit)) {
                                        isBlanked = true;

                                        skillStep++;
                                    }
                                    break;
                                case 2:
                                    isBlanked = false;

                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.targeted) {
                                            // unit.hits rises on every call of this step, so
                                            // it counts calls rather than effects actually added.
                                            // Only counts 0 to 2 get a random offset; higher
                                            // counts keep an offset of zero and spawn at the
                                            // target's own point.
                                            if (unit.hits < unit.maxHits) {
                                                int[] offset = {0, 0};
                                                switch (unit.hits) {
                                                    case 0:
                                                        offset[0] = GameUtil.randomInt(-25, -20);
                                                        offset[1] = GameUtil.randomInt(-15, -25);
                                                        break;
                                                    case 1:
                                                        offset[0] = GameUtil.randomInt(20, 25);
                                                        offset[1] = GameUtil.randomInt(-5, -15);
                                                        break;
                                                    case 2:
                                                        offset[0] = GameUtil.randomInt(-5, 15);
                                                        offset[1] = GameUtil.randomInt(20, 25);
                                                        break;
                                                }

                                                addEffect(effectSprite, target.posX + offset[0], target.posY - target.getHeight(target.poseSequence) / 2 + offset[1], target.posX, 320, true, true, 2, 0, 0, 0, 0, i, unit.actionId, -13, unit.hits);
                                            }

                                            for (int j = 0; j < unit.maxHits; j++) {
                                                Npc npc = findEffect(i, -13, j, unit.actionId);
                                                if (npc != null && hasAttackBox(npc)) {
                                                    target.hits++;
                                                    if (unit.isControllable) {
                                                        // The last argument is true only for the hit that
                                                        // brings this target up to maxHits.
                                                        heroStrikes(unit, target, true, target.hits == unit.maxHits);
                                                    } else {
                                                        enemyStrikes(unit, target, true);
                                                    }
                                                }
                                            }

                                            // Any one target reaching maxHits hits moves the
                                            // skill to step 3.
                                            if (target.hits >= unit.maxHits) {
                                                skillStep = 3;
                                            }
                                        }
                                    }

                                    unit.hits++;
                                    break;
                                case 3:
                                    unit.done = true;

                                    endAction(unit);
                                    break;
                            }
                        }
                        return;
                    }
                    case 6: {
                        unit.actionTimer++;
                        if (unit.actionTimer == 1) {
                            // Places the caster at x 140 on the first call only.
                            unit.posX = 140;
                        }

                        ObjectList targets = beginSkill(unit, true, 5);

                        if (unit.actionTimer >= 5) {
                            switch (skillStep) {
                                case 0: {
                                    // Holds step 0 until 10 calls have passed. Both effects use id
                                    // 10, the id for effects tied to the unit rather than to a
                                    // target index.
                                    if (unit.actionTimer >= 10) {
                                        addEffect(effectSprite, unit.posX - 15, -180, 240, 320, true, true, 3, 0, 0, 50, 0, 10, unit.actionId, -13, 1);

                                        addEffect(effectSprite, unit.posX - 20, 0, 240, 320, true, true, 3, 1, 0, 50, 0, 10, unit.actionId, -13, 2);
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    // Waits until the falling sub-2 effect's bottom edge (its y
                                    // plus half its frame height) reaches the unit's y. It then
                                    // pins the effect there and places sub 1 100 pixels above it.
                                    // Steps 1 to 5 do not check for null, so they rely on both
                                    // effects added in step 0 still existing.
                                    if (npc.posY + npc.getHeight(npc.getSequence()) / 2 >= unit.posY) {
                                        npc.posY = unit.posY - npc.getHeight(npc.getSequence()) / 2;
                                        npc.moveY = 0;
                                        npc.setMode((byte) 1);

                                        npc = findEffect(10, -13, 1, unit.actionId);
                                        npc.posY = unit.posY - npc.getHeight(npc.getSequence()) / 2 - 100;
                                        npc.moveY = 0;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 2: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    if (hasAttackBox(npc)) {
                                        // Acts once per animation frame. lastHitFrame records the
                                        // frame already handled.
                                        if (npc.lastHitFrame != npc.getFrame()) {
                                            npc.lastHitFrame = npc.getFrame();

                                            unit.setState(3);
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 3: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    if (hasAttackBox(npc)) {
                                        if (npc.lastHitFrame != npc.getFrame()) {
                                            npc.lastHitFrame = npc.getFrame();
                                            for (int i = 0; i < targets.size(); i++) {
                                                Combatant target = (Combatant) targets.get(i);
                                                if (target.targeted) {
                                                    target.hits++;

                                                    if (unit.isControllable) {
                                                        heroStrikes(unit, target, true, true);
                                                    } else {
                                                        enemyStrikes(unit, target, true);
                                                    }
                                                }
                                            }

                                            // Advances here and returns, so the shared advance
                                            // below does not run a second time.
                                            skillStep++;
                                            return;
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                                case 4: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    if (npc.getFrame() >= npc.frameLength(npc.getSequence()) - 1) {
                                        // A negative speed sends both effects back up once sub 2
                                        // shows the last frame of its action.
                                        npc.moveY = -50;

                                        npc = findEffect(10, -13, 1, unit.actionId);
                                        npc.moveY = -50;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 5: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    // State 11 marks both effects for removal once sub 2 has
                                    // passed above y 0.
                                    if (npc.posY < 0) {
                                        npc.currentState = 11;

                                        npc = findEffect(10, -13, 1, unit.actionId);
                                        npc.currentState = 11;
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 6: {
                                    unit.done = true;

                                    endAction(unit);
                                    return;
                                }
                            }
                            // Steps that break fall through to this shared advance. Steps that
                            // must wait return before it, and steps that advance the counter
                            // themselves also return, so it is not advanced twice.
                            skillStep++;
                        }
                        return;
                    }
                    default: {
                        stepSpecialSkill(unit);
                        return;
                    }
                }
            case 4:
                switch (unit.actionId) {
                    case 4:
                    case 9:
                        runGridSkill(unit);
                        break;
                    case 13:
                        stepGroupSkill(unit);
                        break;
                    case 22: {
                        unit.actionTimer++;
                        ObjectList targets = beginSkill(unit, false, 5);

                        // redFlash is set on call 5. Effects are added on call 8 only and
                        // tracked from call 9 on.
                        if (unit.actionTimer == 5) {
                            redFlash = true;
                        }
                        if (unit.actionTimer == 8) {
                            // breakEffects is a flat array holding breakRecordSize ints per effect. Slot 1 is x,
                            // slot 2 is y (drawn 20 lower), and slots 0 and 3 are passed through.
                            // For example, 12 ints with breakRecordSize of 4 give three effects with subs
                            // 0, 1 and 2.
                            for (int i = 0; i < breakEffects.length / breakRecordSize; i++) {
                                addEffect(effectSprite, breakEffects[i * breakRecordSize + 1], breakEffects[i * breakRecordSize + 2] + 20, 240, 320, true, true, 0, breakEffects[i * breakRecordSize + 0], breakEffects[i * breakRecordSize + 3], 0, 0, 10, unit.actionId, -15, i);
                            }
                        } else if (unit.actionTimer > 8) {
                            for (int i = 0; i < breakEffects.length / breakRecordSize; i++) {
                                Npc npc = findEffect(10, -15, i, unit.actionId);
                                // An effect counts as a hit at most once per animation frame, and
                                // only while it is left of x 50. lastHitFrame stores the frame that
                                // last hit.
                                if (npc != null && hasAttackBox(npc) && npc.posX < 50
                                        && npc.lastHitFrame != npc.getFrame()) {
                                    npc.lastHitFrame = npc.getFrame();
                                    for (int j = 0; j < targets.size(); j++) {
                                        Combatant target = (Combatant) targets.get(j);
                                        if (target.targeted) {
                                            target.hits++;
                                            if (unit.isControllable) {
                                                // For this skill the final flag turns true one hit
                                                // before maxHits, and stays true for any later
                                                // hit.
                                                heroStrikes(unit, target, true, target.hits >= unit.maxHits - 1);
                                            } else {
                                                enemyStrikes(unit, target, true);
                                            }
                                        }
                                    }
                                }
                                if (npc != null && npc.posX <= -20) {
                                    // mark the matching effect for removal
                                    boolean deleted = false;
                                    // Matches on type -15, sub i, id 10 and skill id. A failed
                                    // match only logs, and the skill still ends if i is the last
                                    // record.
                                    for (int k = 0; k < effectList.size(); k++) {
                                        Npc effect = (Npc) effectList.get(k);
                                        if (effect.kind == -15 && effect.variant == i && effect.owner == 10
                                                && effect.skillId == unit.actionId) {
                                            effect.currentState = 11;
                                            deleted = true;
                                            break;
                                        }
                                    }
                                    if (!deleted) {
                                        System.out.println("Fight::deleteEffect()   delete type -15, sub " + i
                                                + ", id 10, skill " + unit.actionId + " failed");
                                    }
                                    // Only removing the effect of the last record ends the skill.
                                    // This happens even if effects of earlier records are still on
                                    // screen.
                                    if (i == breakEffects.length / breakRecordSize - 1) {
                                        redFlash = false;

                                        unit.done = true;
                                    }
                                }
                            }
                        }
                        // allowInput is restored only when this skill finishes.
                        if (unit.done) {
                            endAction(unit);

                            allowInput = true;
                        }
                        break;
                    }
                    default:
                        System.out.println("unknown skill");
                        break;
                }
                break;
            case 5:
                switch (unit.actionId) {
                    case 5:
                        unit.actionTimer++;

                        System.out.println("Fight::actXinyoulingxi()------skill_step = " + skillStep);

                        ObjectList targets = beginSkill(unit, false, 5);

                        // Replaces the list from beginSkill with the unit's own side, so this
                        // skill acts on its allies. The beginSkill call is kept; only its result
                        // is replaced.
                        targets = unit.isControllable ? heroes : enemyList;

                        if (unit.actionTimer >= 5) {
                            switch (skillStep) {
                                case 0: {
                                    redFlash = true;
                                    // Sets redFlash at once but holds step 0 until 10 calls
                                    // have passed.
                                    if (unit.actionTimer >= 10) {
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    addEffect(effectSprite, unit.posX, unit.posY, unit.posX, unit.posY - 1, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -13, 1);
                                    break;
                                }
                                case 2: {
                                    Npc npc = findEffect(10, -13, 1, unit.actionId);
                                    // Waits for sub 1 to reach the last frame of action 0, then
                                    // adds sub 2 160 pixels above the unit.
                                    if (npc != null && npc.getFrame() >= npc.frameLength(0) - 1) {
                                        addEffect(effectSprite, unit.posX, unit.posY - 160, unit.posX, unit.posY - 1, true, true, 2, 1, 0, 0, 0, 10, unit.actionId, -13, 2);
                                    } else {
                                        return;
                                    }
                                    break;
                                }
                                case 3: {
                                    Npc npc = findEffect(10, -13, 2, unit.actionId);
                                    // Once sub 2 is gone, each live target gets its own sub-3
                                    // effect, keyed by the target's index.
                                    if (npc == null) {
                                        for (int i = 0; i < targets.size(); i++) {
                                            Combatant target = (Combatant) targets.get(i);
                                            if (target.targeted) {
                                                addEffect(effectSprite, target.posX, target.posY - 160, target.posX, target.posY - 1, true, true, 2, 1, 0, 0, 0, i, unit.actionId, -13, 3);
                                            }
                                        }
                                        skillStep++;
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                case 4: {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.targeted) {
                                            addEffect(effectSprite, target.posX, target.posY, target.posX, target.posY - 1, true, true, 2, 2, 0, 0, 0, i, unit.actionId, -13, 3);
                                        }
                                    }
                                    skillStep++;
                                    return;
                                }
                                case 5: {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Combatant target = (Combatant) targets.get(i);
                                        if (target.targeted) {
                                            Npc npc = findEffect(i, -13, 3, unit.actionId);
                                            // Applies the skill to each target once per animation
                                            // frame. Every target that triggers also advances the
                                            // counter, so several targets can move it past step 5
                                            // in one call.
                                            if (hasAttackBox(npc) && npc.lastHitFrame != npc.getFrame()) {
                                                npc.lastHitFrame = npc.getFrame();
                                                applySkillEffect(false, unit, target);

                                                redFlash = false;

                                                skillStep++;
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 10: {
                                    unit.done = true;
                                    endAction(unit);
                                    return;
                                }
                            }
                            // Every step that does not wait advances here. After step 5 the
                            // counter runs through 6, 7, 8 and 9, which have no case, one call
                            // each. It reaches step 10 on the fourth call after step 5.
                            skillStep++;
                        }
                        return;
                    default:
                        // Only an invincible unit with skill id 230 moves against enemyList. Every
                        // other skill in this category uses actorList.
                        if (unit.usingItem && unit.actionId == 230) {
                            runSupportAction(enemyList, unit);
                        } else {
                            runSupportAction(heroes, unit);
                        }
                }
                break;
            case 6:
                runBuffSkill(unit);
                break;
            case 7:
                runProjectileSkill(unit);
                break;
        }
    }

    private void dispatchEnemyAction(final BattleActor battleActor) {
        switch (battleActor.actionType) {
            case 1: {
                this.runPlainAttack(battleActor);
                return;
            }
            // Type 2 breaks out instead of returning. Types 4 and unknown types do nothing.
            case 2: {
                this.runSkillAttack(battleActor);
                break;
            }
            case 3: {
                switch (battleActor.actionId) {
                    case 15: {
                        battleActor.actionTimer += 1;
                        if (battleActor.actionTimer == 1) {
                            battleActor.posX = 60;
                        }
                        final ObjectList beginRound2 = this.beginSkill(battleActor, true, 5);
                        if (battleActor.actionTimer >= 5) {
                            // The phase ticks only once actionTimer reaches 5, and phase 0 holds
                            // until actionTimer reaches 10. Phases 1 to 3 each launch one effect, 10
                            // px lower than the one before. Phase 4 repeats every tick until a
                            // third-wave hit lands.
                            switch (this.skillStep) {
                                case 0: {
                                    this.dimmed = true;
                                    if (battleActor.actionTimer >= 10) {
                                        break;
                                    }
                                    return;
                                }
                                case 1: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 30, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 1);
                                    break;
                                }
                                case 2: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 20, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 2);
                                    break;
                                }
                                case 3: {
                                    this.addEffect(this.effectSprite, battleActor.posX + 15, battleActor.posY - 10, 240, 320, true, true, 1, 0, 30, 0, 0, 10, battleActor.actionId, -13, 3);
                                    break;
                                }
                                case 4: {
                                    for (int k = 1; k <= 3; ++k) {
                                        for (int l = 0; l < beginRound2.size(); ++l) {
                                            final Combatant combatant3 = (Combatant)beginRound2.get(l);
                                            if (!combatant3.targeted) {
                                                continue;
                                            }
                                            // Looks up the wave-k effect launched in phases 1 to 3
                                            // under index 10. Once it triggers on a target, a
                                            // second effect is spawned under that target's list
                                            // index l.
                                            final Npc effect3 = this.findEffect(10, -13, k, battleActor.actionId);
                                            if (effect3 != null && this.hasAttackBox(effect3) && effect3.hitCount != effect3.getFrame()) {
                                                this.addEffect(this.effectSprite, effect3.posX, effect3.posY - 10, 240, 320, true, true, 2, 1, 0, 0, 0, l, battleActor.actionId, -13, k);
                                                effect3.currentState = 11;
                                            }
                                            // This finds the per-target effect spawned above.
                                            // Setting hitCount to maxHits makes the != test fail
                                            // from then on, so each wave damages each target once.
                                            final Npc effect4 = this.findEffect(l, -13, k, battleActor.actionId);
                                            if (effect4 != null && this.hasAttackBox(effect4) && effect4.hitCount != effect4.getFrame()) {
                                                effect4.hitCount = effect4.getFrame();
                                                ++combatant3.hits;
                                                if (battleActor.isControllable) {
                                                    // The last argument is true only when this hit
                                                    // brings the target's counter up to the actor's
                                                    // maxHits.
                                                    this.heroStrikes(battleActor, combatant3, true, combatant3.hits == battleActor.maxHits);
                                                }
                                                else {
                                                    this.enemyStrikes(battleActor, combatant3, true);
                                                }
                                                // Only a third-wave hit moves the timer out of phase
                                                // 4. The increment runs once for each such hit.
                                                if (k == 3) {
                                                    ++this.skillStep;
                                                    this.dimmed = false;
                                                }
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 10: {
                                    // Phase 10 is reached only after phase 4 pushes the timer past
                                    // 4; phases 5 to 9 fall to the default branch and only count
                                    // up, so the reset comes a few ticks after the last hit.
                                    battleActor.done = true;
                                    this.endAction(battleActor);
                                    return;
                                }
                                default: {
                                    break;
                                }
                            }
                            ++this.skillStep;
                        }
                        return;
                    }
                    case 32: {
                        battleActor.actionTimer += 1;
                        // If the summoning side is already full (3 controllable units, or 4
                        // others), the action is marked done at once and reset below without
                        // spawning.
                        if (battleActor.isControllable) {
                            if (this.heroes.size() >= 3) {
                                battleActor.done = true;
                            }
                        }
                        else if (this.enemyList.size() >= 4) {
                            battleActor.done = true;
                        }
                        this.beginSkill(battleActor, false, 6);
                        if (battleActor.actionTimer > 6) {
                            // The effect is launched once, at tick 7. On later ticks the code
                            // waits until findEffect returns null, meaning the effect has ended,
                            // before it creates the unit.
                            if (battleActor.actionTimer == 7) {
                                this.addEffect(this.effectSprite, this.enemySpots[2][4] + 5, this.enemySpots[2][5] - 10, this.enemySpots[2][4] + 5, this.enemySpots[2][5] - 10, true, false, 2, 0, 0, 0, 0, -1, battleActor.actionId, 3, 0);
                            }
                            else {
                                final Npc effect2 = this.findEffect(-1, 3, 0, battleActor.actionId);
                                if (effect2 == null) {
                                    // Type 3009 swaps in the game's summon sprite and name. Any
                                    // other type reuses whatever summonPath, summonStats and
                                    // summonName already hold.
                                    if (battleActor.linkedUnit.frameId == 3009) {
                                        this.summonPath = this.game.summonSprite;
                                        this.summonStats = this.game.summonRecord;
                                        this.summonName = this.game.summonName;
                                    }
                                    this.summonedEnemy = new Enemy(2072, this.summonPath, this.summonStats, this.summonName);
                                    final BattleActor battleActor2 = new BattleActor(this.summonedEnemy.animation.getSprite(), this.summonedEnemy, this);
                                    // 2 << 1 is 4, so the new unit stands at the same slot used
                                    // for the effect, 10 px higher. homeX and homeY keep
                                    // that spawn position.
                                    battleActor2.posX = this.enemySpots[2][2 << 1];
                                    battleActor2.posY = this.enemySpots[2][(2 << 1) + 1] - 20;
                                    battleActor2.homeX = battleActor2.posX;
                                    battleActor2.homeY = battleActor2.posY;
                                    battleActor2.isControllable = false;
                                    battleActor2.turnDone = true;
                                    battleActor2.turnState = 1;
                                    battleActor2.setState(0);
                                    battleActor2.dissolving = false;
                                    // The new unit joins the battle lists only for type 3006. For
                                    // other types it is built and then dropped, and the action
                                    // still ends.
                                    if (battleActor.linkedUnit.frameId == 3006) {
                                        this.enemyList.add(battleActor2);
                                        this.actorList.add(battleActor2);
                                    }
                                    battleActor.done = true;
                                }
                            }
                        }
                        if (battleActor.done) {
                            this.endAction(battleActor);
                        }
                        return;
                    }
                    default: {
                        this.stepSkillAnimation(battleActor);
                        return;
                    }
                }
            }
            case 4: {
                return;
            }
            case 5: {
                this.runSupportAction(this.enemyList, battleActor);
                return;
            }
            case 6: {
                this.runBuffSkill(battleActor);
                return;
            }
            case 7: {
                switch (battleActor.actionId) {
                    case 19: {
                        battleActor.actionTimer += 1;
                        final ObjectList beginRound = this.beginSkill(battleActor, false, 5);
                        if (battleActor.actionTimer == 5) {
                            for (int i = 0; i < beginRound.size(); ++i) {
                                final Combatant combatant = (Combatant)beginRound.get(i);
                                if (!combatant.targeted) {
                                    continue;
                                }
                                // The slope is integer math: vertical gap times 20, divided by the
                                // horizontal gap less 20. For example, a target 10 px lower and
                                // 120 px to the right gives 10*20/100 = 2.
                                this.addEffect(this.effectSprite, battleActor.posX, battleActor.posY - battleActor.getHeight(battleActor.poseSequence) / 2, battleActor.posX, battleActor.posY - 1, true, true, 1, 0, 20, (combatant.posY - battleActor.posY) * 20 / (combatant.posX - 20 - battleActor.posX), 0, i, battleActor.actionId, -13, 1);
                            }
                            // Marks that projectiles exist, so that a later missing effect means
                            // the skill has finished rather than not yet started.
                            battleActor.launched = true;
                        }
                        else if (battleActor.actionTimer > 5) {
                            for (int j = 0; j < beginRound.size(); ++j) {
                                final Combatant combatant2 = (Combatant)beginRound.get(j);
                                if (!combatant2.targeted) {
                                    continue;
                                }
                                final Npc effect = this.findEffect(j, -13, 1, battleActor.actionId);
                                // The effect walks through arcSteps one entry per tick and
                                // stops at the last index. A negative hitCount is clamped so the
                                // array read stays in range.
                                if (effect != null && effect.hitCount < this.arcSteps.length - 1) {
                                    if (effect.hitCount < 0) {
                                        effect.hitCount = 0;
                                    }
                                    effect.posY += this.arcSteps[effect.hitCount++];
                                }
                                // A target is damaged when its projectile triggers on it while it
                                // is still under maxHits hits, or when the projectile has run
                                // through every offset.
                                if (battleActor.launched && effect != null && ((this.hasAttackBox(effect) && this.hasHitTarget(effect, combatant2, true) && combatant2.hits < battleActor.maxHits) || effect.hitCount >= this.arcSteps.length - 1)) {
                                    ++combatant2.hits;
                                    if (battleActor.isControllable) {
                                        this.heroStrikes(battleActor, combatant2, true, true);
                                    }
                                    else {
                                        this.enemyStrikes(battleActor, combatant2, true);
                                    }
                                    this.addEffect(this.effectSprite, combatant2.posX, combatant2.posY - combatant2.getHeight(combatant2.poseSequence) / 2, combatant2.posX, combatant2.posY + 1, true, true, 2, 1, 0, 10, 0, j, battleActor.actionId, -13, 2);
                                    effect.currentState = 11;
                                }
                                // The action ends only after launch, when this target's projectile
                                // is gone.
                                if (battleActor.launched && effect == null) {
                                    battleActor.done = true;
                                }
                            }
                        }
                        if (battleActor.done) {
                            this.endAction(battleActor);
                        }
                        return;
                    }
                    default: {
                        this.runProjectileSkill(battleActor);
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    private void showScriptedHit(final Combatant target, final int damage, final boolean toLeft, final boolean b2) {
        target.actionTimer = 0;
        this.addFloatingNumber(target, toLeft, damage, 0);
        this.addHitSpark(target, b2);
        target.setState(6);
    }

    /**
     * i is the acting unit's id and n the target unit's id. j selects the move: -1 is a plain
     * attack, -2 is skill 22, and any other value is an ability index clamped to the last ability.
     * Units with isEffect set are skipped.
     */
    public final void setup(int actorId, final int targetId, int move, final int evades, final int critical, final int damage) {
        Combatant actor = null;
        this.autoBattle = true;
        for (int k = 0; k < this.actorList.size(); ++k) {
            final Combatant combatant = (Combatant)this.actorList.get(k);
            if (combatant.isEffect) {
                continue;
            }
            if (combatant.linkedUnit.frameId == actorId) {
                if (combatant.isControllable) {
                    this.scriptHeroActs = true;
                    // The acting side's selected is set here. When target and actor share a list,
                    // the target branch below overwrites it with the target's index.
                    this.heroes.selected = this.heroes.indexOf(combatant);
                }
                else {
                    this.scriptHeroActs = false;
                    this.enemyList.selected = this.enemyList.indexOf(combatant);
                }
                actor = combatant;
                combatant.actionTimer = 0;
            }
            if (combatant.linkedUnit.frameId != targetId) {
                continue;
            }
            if (combatant.isControllable) {
                this.heroes.selected = this.heroes.indexOf(combatant);
            }
            else {
                this.enemyList.selected = this.enemyList.indexOf(combatant);
            }
            combatant.actionTimer = 0;
            if (evades == 1) {
                combatant.evading = true;
            }
            else {
                combatant.evading = false;
            }
            if (critical == 1) {
                combatant.critical = true;
            }
            else {
                combatant.critical = false;
            }
            combatant.scriptedDamage = damage;
        }
        // With no acting unit, the call returns with autoBattle already set and the menu state
        // untouched.
        if (actor == null) {
            return;
        }
        this.autoBattle = true;
        if (move == -1) {
            if (this.scriptHeroActs) {
                // A plain attack hits one unit: only the entry at the opposing list's selected is
                // flagged, and all others are cleared.
                for (int l = 0; l < this.enemyList.size(); ++l) {
                    if (l == this.enemyList.selected) {
                        ((BattleActor)this.enemyList.get(l)).targeted = true;
                        ((BattleActor)this.enemyList.get(l)).scriptedDamage = damage;
                    }
                    else {
                        ((BattleActor)this.enemyList.get(l)).targeted = false;
                    }
                }
            }
            else {
                for (int n4 = 0; n4 < this.heroes.size(); ++n4) {
                    if (n4 == this.heroes.selected) {
                        ((Hero)this.heroes.get(n4)).targeted = true;
                        ((Hero)this.heroes.get(n4)).scriptedDamage = damage;
                    }
                    else {
                        ((Hero)this.heroes.get(n4)).targeted = false;
                    }
                }
            }
            actor.actionType = 1;
            actor.maxHits = 1;
        }
        else {
            int skillId = 0;
            if (move == -2) {
                skillId = 22;
            }
            else if (actor.linkedUnit.skillList.size() > 0) {
                if (move >= actor.linkedUnit.skillList.size()) {
                    move = actor.linkedUnit.skillList.size() - 1;
                }
                skillId = ((int[])actor.linkedUnit.skillList.get(move))[0];
            }
            this.castSkill(actor, skillId);
            // A count of 1 after castSkill means a single target and re-flags one unit. A count
            // above 1 gives the whole opposing side scriptedDamage but leaves their flags as they were.
            if (actor.actionType == 1) {
                if (this.scriptHeroActs) {
                    for (int n6 = 0; n6 < this.enemyList.size(); ++n6) {
                        if (n6 == this.enemyList.selected) {
                            ((BattleActor)this.enemyList.get(n6)).targeted = true;
                            ((BattleActor)this.enemyList.get(n6)).scriptedDamage = damage;
                        }
                        else {
                            ((BattleActor)this.enemyList.get(n6)).targeted = false;
                        }
                    }
                }
                else {
                    for (int n7 = 0; n7 < this.heroes.size(); ++n7) {
                        if (n7 == this.heroes.selected) {
                            ((Hero)this.heroes.get(n7)).targeted = true;
                            ((Hero)this.heroes.get(n7)).scriptedDamage = damage;
                        }
                        else {
                            ((Hero)this.heroes.get(n7)).targeted = false;
                        }
                    }
                }
            }
            else if (actor.actionType > 1) {
                if (this.scriptHeroActs) {
                    for (int n8 = 0; n8 < this.enemyList.size(); ++n8) {
                        ((BattleActor)this.enemyList.get(n8)).scriptedDamage = damage;
                    }
                }
                else {
                    for (int n9 = 0; n9 < this.heroes.size(); ++n9) {
                        ((Hero)this.heroes.get(n9)).scriptedDamage = damage;
                    }
                }
            }
            actor.turnDone = false;
            actor.actionTimer = 0;
        }
        actor.turnDone = false;
        actor.actionTimer = 0;
        // scriptStep 1 is what isSelected and isPaused poll for.
        this.scriptStep = 1;
        this.battleState = 2;
        this.cursorMode = 3;
        shownMessages.clear();
    }

    /** The scripted battle is shown again with its data (clearAll). */
    public final void open(Object data) {
        this.visible = true;
    }

    /**
     * scriptStep is a shared step flag. Value 1 is set by setup and setGroup, 2 by
     * setRect, and 3 by the menu and target setters. Each query reports whether that
     * step is still pending.
     */
    public final boolean isSelected() {
        return this.scriptStep != 1;
    }

    /**
     * Only the first unit with the id is handled. This loop does not skip isEffect units, and
     * scriptStep becomes 2 only if a unit is found.
     */
    public final void setRect(int unitId, final int damage, final int ailment) {
        this.autoBattle = true;
        for (int j = 0; j < this.actorList.size(); ++j) {
            final Combatant combatant = (Combatant)this.actorList.get(j);
            if (combatant.linkedUnit.frameId == unitId) {
                combatant.actionTimer = 0;
                combatant.scriptedDamage = damage;
                this.addFloatingNumber(combatant, !combatant.isControllable, damage, 0);
                combatant.setState(6);
                if (ailment != 0) {
                    combatant.ailmentPending = true;
                    this.addAilmentEffect(ailment, combatant);
                }
                this.scriptStep = 2;
                combatant.actionTimer = 0;
                return;
            }
        }
    }

    public final boolean isFinished() {
        return this.scriptStep != 2;
    }

    public final void setGroup(int actorId, final int targetId, final int itemId) {
        Combatant actor = null;
        for (int j = 0; j < this.actorList.size(); ++j) {
            final Combatant combatant = (Combatant)this.actorList.get(j);
            if (combatant.isEffect) {
                continue;
            }
            if (combatant.linkedUnit.frameId == actorId) {
                // A second unit with the acting id aborts the whole call before any item is used.
                // Only the facing flags set so far remain.
                if (actor != null) {
                    return;
                }
                actor = combatant;
                if (combatant.isControllable) {
                    this.scriptHeroActs = true;
                    this.heroes.selected = this.heroes.indexOf(combatant);
                }
                else {
                    this.scriptHeroActs = false;
                    this.enemyList.selected = this.enemyList.indexOf(combatant);
                }
            }
            if (combatant.linkedUnit.frameId != targetId) {
                continue;
            }
            // Targets are flagged, but other units' flags are not cleared here.
            combatant.targeted = true;
        }
        if (actor == null) {
            return;
        }
        shownMessages.clear();
        this.useItem(actor, itemId);
        this.finished = false;
        actor.turnState = 3;
        actor.actionTimer = 0;
        this.scriptStep = 1;
        // itemList.selected ends on the last entry whose id matches. It is left unchanged if none
        // matches.
        for (actorId = 0; actorId < GameData.itemList.size(); ++actorId) {
            if (((int[])GameData.itemList.get(actorId))[0] == itemId) {
                GameData.itemList.selected = actorId;
            }
        }
    }

    public final boolean isPaused() {
        return this.scriptStep != 1;
    }

    public final void setMode(final int unitId) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEffect) {
                continue;
            }
            if (combatant.linkedUnit.frameId != unitId) {
                continue;
            }
            // Every unit with this id is toggled, not just the first.
            combatant.defending = !combatant.defending;
        }
    }

    public final void selectGroup(final int unitId) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEffect) {
                continue;
            }
            if (combatant.linkedUnit.frameId != unitId) {
                continue;
            }
            combatant.linkedUnit.hp = 0;
            shownMessages.clear();
            // The same white (0xFFFFFF) as the field white, passed for both colours.
            this.showMessage(true, new StringBuffer().append(combatant.linkedUnit.name).append(" 倒下了").toString(), 16777215, 16777215);
            return;
        }
    }

    public final boolean isSupported(final int unitId) {
        for (int i = 0; i < this.actorList.size(); ++i) {
            final Combatant combatant = (Combatant)this.actorList.get(i);
            if (combatant.isEffect) {
                continue;
            }
            if (combatant.linkedUnit.frameId != unitId) {
                continue;
            }
            return combatant.currentState == 8;
        }
        // An id with no matching unit counts as fallen, so a caller waiting on this does not
        // block.
        return true;
    }

    public final void mixValues(final int number, final int heroId, final int command) {
        // A multiplier outside 0 to 5 makes the whole call a no-op, including the menu state.
        if (command < 0 || command > 5) {
            return;
        }
        for (int j = 0; j < this.heroes.size(); ++j) {
            final Hero hero = (Hero)this.heroes.get(j);
            if (hero.linkedUnit.frameId == heroId) {
                this.heroes.selected = j;
                hero.command = 0;
                hero.multiplier = command;
                hero.actionTimer = 0;
                hero.turnDone = false;
                hero.turnState = 0;
                // Sequence index is typeId - 1001, so hero type ids are expected from 1001 up.
                this.faceAnim.setSequence(hero.linkedUnit.frameId - 1001, (byte)0);
            }
        }
        this.autoBattle = true;
        this.cursorMode = 0;
        this.scriptStep = 3;
        this.showNumber(number);
    }

    public final boolean isRunning() {
        return this.scriptStep != 3;
    }

    public final void blendValues(final int number, final int heroId, int skillIndex) {
        for (int j = 0; j < this.heroes.size(); ++j) {
            final Hero hero = (Hero)this.heroes.get(j);
            if (hero.playerData.frameId != heroId) {
                continue;
            }
            // The skill index is clamped to the last skill. An empty skill list gives -1.
            if (skillIndex >= hero.playerData.skillList.size()) {
                skillIndex = hero.playerData.skillList.size() - 1;
            }
            this.heroes.selected = this.heroes.indexOf(hero);
            hero.multiplier = skillIndex;
            hero.actionTimer = 0;
            hero.turnDone = false;
            hero.turnState = 0;
            hero.playerData.skillList.selected = 0;
        }
        this.autoBattle = true;
        this.cursorMode = 6;
        this.scriptStep = 3;
        this.showNumber(number);
        // If no hero matched, this opens the skill list of the hero selected already pointed to.
        this.setWindow(((Hero)this.heroes.get(this.heroes.selected)).playerData.skillList, 5);
    }

    public final boolean isReady() {
        return this.scriptStep != 3;
    }

    public final void scaleValues(final int number, final int heroId, final int itemId) {
        for (int i = 0; i < this.heroes.size(); ++i) {
            final Hero hero = (Hero)this.heroes.get(i);
            if (hero.playerData.frameId != heroId) {
                continue;
            }
            hero.multiplier = -1;
            // The item index is the last itemList row whose first value equals itemId.
            for (int j = 0; j < GameData.itemList.size(); ++j) {
                if (((int[])GameData.itemList.get(j))[0] == itemId) {
                    hero.multiplier = j;
                }
            }
            // An unknown item returns before any menu state changes, so scriptStep keeps its old
            // value.
            if (hero.multiplier == -1) {
                return;
            }
            this.heroes.selected = this.heroes.indexOf(hero);
            hero.actionTimer = 0;
            hero.turnDone = false;
            hero.turnState = 0;
            GameData.itemList.selected = 0;
            break;
        }
        this.autoBattle = true;
        this.cursorMode = 4;
        this.scriptStep = 3;
        this.showNumber(number);
        this.setWindow(GameData.itemList, 5);
    }

    public final boolean isSealed() {
        return this.scriptStep != 3;
    }

    public final void setPair(final int number, final int targetId) {
        this.pickHeroTargets(1);
        // This depends on heroes.selected having been set by an earlier selection, and reads the
        // hero it points to.
        final Hero hero = (Hero)this.heroes.get(this.heroes.selected);
        this.autoBattle = true;
        // -1 targets every enemy and -2 every controllable unit. Any other value targets one unit
        // by id. actionType holds the target count and multiplier the single target's list index.
        if (targetId == -1) {
            this.markTargets(this.enemyList.size(), this.enemyList);
            hero.actionType = this.enemyList.size();
            this.cursorMode = 1;
            this.enemyList.selected = 0;
        }
        else {
            if (targetId == -2) {
                this.markTargets(this.heroes.size(), this.heroes);
                hero.actionType = this.heroes.size();
                this.cursorMode = 2;
                this.scriptStep = 3;
                this.showNumber(number);
                return;
            }
            // If no unit has the id, cursorMode and actionType keep their previous values, but the
            // state still becomes 3.
            for (int i = 0; i < this.actorList.size(); ++i) {
                final Combatant combatant = (Combatant)this.actorList.get(i);
                if (combatant.isEffect) {
                    continue;
                }
                if (combatant.linkedUnit.frameId != targetId) {
                    continue;
                }
                if (combatant.isControllable) {
                    this.cursorMode = 2;
                    hero.actionType = 1;
                    hero.multiplier = this.heroes.indexOf(combatant);
                    this.markTargets(hero.actionType, this.heroes);
                    break;
                }
                this.cursorMode = 1;
                this.enemyList.selected = 0;
                hero.actionType = 1;
                hero.multiplier = this.enemyList.indexOf(combatant);
                this.markTargets(hero.actionType, this.enemyList);
                break;
            }
        }
        this.scriptStep = 3;
        this.showNumber(number);
    }

    public final boolean isHidden() {
        return this.scriptStep != 3;
    }

    /**
     * Takes the units that have fallen for good (state 11) off their side, so that a side with none
     * left ends the battle; then carries out the confirmed command (turnState 2) of the hero in
     * the fight state of a manual battle. Auto battle acts in state 2 and enemies act through
     * updateEnemyTurn.
     */
    private void tickUnits(ObjectList list) {
        removeDead(list);
        if (list != heroes || battleState != 1 || !active || autoBattle || game.scriptRunning || game.transitioning) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Hero hero = (Hero) list.get(i);
            if (hero.turnState == 2) {
                dispatchHeroAction(hero);
            }
        }
    }

    /**
     * Closes a confused unit's choice: its side loses the round's hit flags and the state timer
     * starts again.
     */
    private void endTurn(ObjectList list) {
        clearHitCounts(list);
        battleTime = 0L;
    }

    /**
     * Skill 13 of type 4 strikes every marked target once when the caster's animation triggers,
     * and ends at call 25 like the other fixed-length skills.
     */
    private void stepGroupSkill(Combatant unit) {
        unit.actionTimer++;
        ObjectList side = beginSkill(unit, false, 5);
        if (unit.actionTimer == 5) {
            unit.setState(3);
            addEffect(effectSprite, 0, 160, 240, 320, true, true, 2, 0, 0, 0, 0, 10, unit.actionId, -15, 1);
        } else if (unit.actionTimer > 5 && hasAttackBox(unit)) {
            for (int i = 0; i < side.size(); i++) {
                Combatant actor = (Combatant) side.get(i);
                if (actor.targeted && actor.hits < unit.maxHits) {
                    actor.hits++;
                    if (unit.isControllable) {
                        heroStrikes(unit, actor, true, actor.hits == unit.maxHits);
                    } else {
                        enemyStrikes(unit, actor, true);
                    }
                }
            }
        }
        if (unit.actionTimer >= 25) {
            endAction(unit);
        }
    }

    /**
     * Starts the screen's colour transition, as SceneController does through its game.
     */
    private void startTransition(DisplayControl screen, int length, int color, int step, boolean keep) {
        game.startTransition(length, color, step, keep);
    }
}
