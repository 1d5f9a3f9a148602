/*
 * Loads one map by path and then, once per frame, updates and draws it on a 240x320 view. loadMap
 * looks the path up in GameData.mapTable for its title, level and colour rule, then builds the
 * tile map, the pathfinder, the actor and chest lists and the title image. render clamps the view
 * and runs each actor's think. It paints tile layers and actor draw bands in turn, drives monster
 * chasing and NPC selection, then adds weather, shake, tint, lightning and the title panel. The
 * collision helpers read tile layer 1 and the solid actors. loadMap must run before render,
 * setActorPath or the collision helpers, since they use what it builds and the static camera and
 * map-size fields.
 */
package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏地图的2D摄像机
 */
public final class Camera {

	//控制所有类
	private GameData game;

	/**
	 * Created by loadMap with a 240x320 view and 16x16 px tiles. Layer 1 holds the codes the rest
	 * of the class reads: 1 blocks movement, 2..9 and 15..46 spawn NPCs, and 10..13 place chests.
	 * Layers 2 and 3 are painted around the actor bands.
	 */
	public TileMap2 tileMap;

	//没有用到的对象
	public ObjectList spareList;

	//掉落物的生成表
	public ObjectList spawnList;

	/**
	 * Has the form "/map/<key>.j11", as loadMap matches it. getMapName and getMapNumber strip the
	 * first 5 and last 4 characters to get the key.
	 */
	public String mapPath;

	//使用的层
	private static int[] layers = { 0, 1, 2, 3 };
	
	//地图标题的图像
	private Image mapImage;
	
	public int mapVersion;
	
	public static String mapTitle;
	
	public static String uiImagePath = "/UI/b1.png";
	
	//地图的宽和图的高度(格子数)
	private static int mapWidth;
	/**
	 * mapWidth and mapHeight count tiles of layer 0, are static, and are read by clampTileX and
	 * clampTileY.
	 */
	private static int mapHeight;
	/**
	 * The pixel sizes are the tile counts times 16, so a map 30 tiles wide is 480 px wide.
	 */
	public int mapHeightPx, mapWidthPx;

	/**
	 * Top-left corner of the view in map pixels. It is static so isOnScreen and the other static
	 * helpers can read it. updateCamera centres the focus across, but takes a quarter of the view
	 * height from its y first, so with height 320 an unclamped focus sits 240 px from the top.
	 */
	public static int xCamera, yCamera;
	/**
	 * Both are set to 240 and 320 in loadMap; render and drawPanel also use those numbers
	 * directly.
	 */
	private static int cameraW, cameraH;

	//所有对象列表
	public ObjectList actors;
	
	//宝箱列表
	private ObjectList treasures;

	//宝箱动画精灵
	private Animator chestAnimator;
	

	/**
	 * Replaced by rollDrops on each call; every entry is an int[] of item and quantity.
	 */
	public ObjectList drops;

	public int frame;

	/**
	 * Only the spare and spawn lists are made here; actors, treasures, tileMap and mapImage stay
	 * null until loadMap runs.
	 */
	public Camera(GameData data) {
		
		game = data;
		spareList = new ObjectList();
		// loadMap does not recreate this list, so spawn entries carry over from one map to the
		// next.
		spawnList = new ObjectList();
	}
	
	//添加对象
	private void addActor(GameObject shape) {

		// No duplicate check, so adding the same object twice makes render think and paint it
		// twice.
		actors.add(shape);
	}
	
	//移除对象
	public final void removeActor(GameObject shape) {

		// With an empty list the remove is skipped.
		if (actors.size() <= 0)
			return;
		actors.remove(shape);
	}

	
	/**
	 * The value is checked against the map edges only at the start of the next render.
	 */
	public static void setCameraX(int value) {
		xCamera = value;
	}

	public static void setCameraY(int value) {
		yCamera = value;
	}
	
	/**
	 * Integer division by 16 gives the tile, capped at the last column. Only the upper end is
	 * capped: Java division truncates toward zero, so -1..-15 px give tile 0 while -20 gives -1,
	 * which callers test for. With mapWidth 30, pixelX 500 gives 31, which is capped to 29.
	 */
	private static int clampTileX(int pixelX) {

		if (pixelX / 16 >= mapWidth - 1)
			return mapWidth - 1;
		return pixelX / 16;
	}

	/**
	 * Same as clampTileX, using mapHeight for rows.
	 */
	private static int clampTileY(int pixelY) {

		if (pixelY / 16 >= mapHeight - 1)
			return mapHeight - 1;
		return pixelY / 16;
	}

	
		/**
		 * 获取地图的中文名称
		 * @param mapPath 地图的原始名称
		 */
	public final String getMapName(String mapPath){
		
		// For "/map/town.j11" this gives the key "town".
		String	key = mapPath.substring(5, mapPath.length()-4);
		
		// mapTable is flat: each row takes mapTableStride cells, with the key in column 0, the
		// name in column 1, the level in column 2 and the colour rule in column 4.
		for(int i = 0 ; i < GameData.mapTable.length / GameData.mapTableStride; i++){
			
			if(key.equals(GameData.mapTable[i * GameData.mapTableStride])){
				
				return GameData.mapTable[i * GameData.mapTableStride + 1];
				
			}//if
			
		}//for
		
		// A path with no row in the table gets this placeholder name.
		return "无";
		
	}
	
	/**
	 * 获取当前地图等级
	 */
	public final int getMapLevel(){
		
		return getMapNumber(mapPath);
	}
	
	/**
	 * 获取指定地图等级
	 */
	public final int getMapNumber(String mapPath){
		
		String	key = mapPath.substring(5, mapPath.length()-4);
		
		for(int i = 0 ; i < GameData.mapTable.length / GameData.mapTableStride; i++){
			
			if(key.equals(GameData.mapTable[i * GameData.mapTableStride])){
				
				// Column 2 must hold a decimal number; Integer.parseInt throws
				// NumberFormatException otherwise.
				return Integer.parseInt(GameData.mapTable[i * GameData.mapTableStride + 2]);
				
			}//if
			
		}//for
		
		// A key with no row in the table gives level 0.
		return 0;
		
	}//getMapNumber

	/** 下雨开关 */
	private static boolean rain = false;

	/** 雨的数量 */
	private static int rainCount = 120;

	/** 雨的基本速度 */
	private static int rainSpeed = 3;

	/** 雨的X坐标 */
	private static int rainX[];

	/** 雨的Y坐标 */
	private static int rainY[];

	/** 雨的倾斜度 */
	private static int rainSlant[];

	/** 天气变化的计时器 */
	private static int weatherTimer;

	/** 天气变化时速度 */
	private static int weatherPeriod = 20;

	/** 雨的类型 */
	private static byte rainType[];

	/** 雨的最大数量 */
	private static int maxRainCount = 120;

	/** 雨滴数据是否已初始化 */
	private static boolean rainInitialized;

	/**
	 * 以下是关于雪的渲染系统的参数
	 */

	/** 雪的X速度 */
	private static int snowSpeedX = 4;

	/** 雪的颜色 */
	private static int snowColor = 0xffffff;

	/** 雪花控制开关 */
	private static boolean snowSwitch = false;

	/** 雪花是否再飞 */
	private static boolean snowFalling = false;

	/** 雪花数据是否已初始化 */
	private static boolean snowInitialized;

	/** 雪的密度 */
	private static int snowDensity = 60;

	/** 绘制的雪花数量 */
	private static int flakeCount = 30;

	/**
	 * Set to 2 px per frame when render first builds the snow arrays.
	 */
	private static int snowFallSpeed;

	/** 雪花统一的横向速度 */
	private static int snowDrift;

	/** 雪花的x,y坐标 */
	private static int snowX[], snowY[];

	/** 雪花的x方向速度 */
	private static int flakeDrift[];

	/** 雪花的类型 */
	private static byte snowType[];

	/** 雪花绘制样式, 小于5时画十字 */
	private static int snowStyle = 5;

	/**
	 * 以下是关于飞花的渲染系统的参数
	 */

	/** 飞花对象开关 */
	private boolean petalSwitch;

	/** 飞花图形 */
	private Animator petal;

	/** 飞花上下摆动的偏移表 */
	private int waves[] = { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -4, -3, -2, -1 };

	/** 飞花粒子数据 */
	private int petals[][];

	/**
	 * 飘渡地图的参数
	 */

	private boolean floaterActive = false;

	/**
	 * Each entry is one drifting group stored as an int[] of four cells per member: x, y, colour
	 * (1 black, 2 white) and speed, in map pixels.
	 */
	private ObjectList floaterSpark;

	/** 飘渡地图资源 */
	private Image spriteSparkBlack, spriteSparkWhite;

	/** 生成下一组的倒计时 */
	private int floaterCountdown;

	/** 为真时从右向左飘过 */
	private boolean floaterFlyToLeft = true;

	/** 同时存在的最大组数 */
	private int floaterMaxCount = 10;

	/** 生成间隔的最小值 */
	private int floaterIntervalMin = 10;

	/** 生成间隔的最大值 */
	private int floaterIntervalMax = 20;

	/**
	 * 以下是关于摇晃系统的参数
	 */

	/** 摄像机摇晃开关. */
	public boolean shaking;

	/** 摄像机摇晃的总帧数. */
	private int shakeFrames;

	/** 摄像机的原先X坐标. */
	private int savedCameraX;

	/** 摄像机的原先Y坐标. */
	private int savedCameraY;

	/** 是否已保存摄像机的原先X和Y坐标. */
	public boolean cameraSaved;

	/** 摄像机最大可以摇晃X坐标. */
	private int shakeMaxX;

	/** 摄像机最大可以摇晃Y坐标. */
	private int shakeMaxY;

	/** 摄像机已摇晃的次数. */
	private int shakeCount;

	/**
	 * 地图的覆盖颜色参数
	 */

	/** 是否覆盖颜色. */
	public boolean changeLightSwitch;

	/** 地图所透明的程度. */
	public int changeLightAlpha = 191;

	/** 地图所要变成的颜色. */
	public int changeLightColor = 13420243;

	/** 闪电的持续时间 */
	private int lightningTime = -1;

	
	/**
	 * 加载地图
	 * @param mapPath 地图的路径
	 */
	public final void loadMap(String mapPath, int action, int grayLevel) {
		// Both tables are read on the first load only and then shared through GameData for every
		// later map.
		if(GameData.mapTable == null){
			
			GameData.mapTable = GameUtil.readStringGrid("/script/map_des.txt");
			GameData.colorTable = GameUtil.readStringGrid("/script/map_color.txt");
	
		}//if
		
		String[] srcColors = null;
		String[] dstColors = null;
		
		//location of the map in map table
		int mapIndexInTable = -1;
		
		//search map location in map table
		for (int i = 0; i < GameData.mapTable.length / GameData.mapTableStride; ++i) {
			
			// Only a full "/map/<key>.j11" path matches a row. The path must have a row, since the
			// colour lookup below indexes the table with mapIndexInTable directly.
			if(mapPath.equals("/map/" + GameData.mapTable[ i * GameData.mapTableStride ] + ".j11")) {
				mapIndexInTable = i;
				break;
			}
		}
		
		// 判断地图的颜色模式
		if(GameData.mapTable[mapIndexInTable * GameData.mapTableStride + 4].toLowerCase().equals("null")) {
			
			//普通模式
			GameData.paletteMode = false;
	
		}else if(GameData.mapTable[mapIndexInTable * GameData.mapTableStride + 4].toLowerCase().equals("gray")) {
			
			//灰色模式
			GameData.paletteMode = true;
			
		}else{
			
			//色相调换模式
			GameData.paletteMode = false;
			// Column 4 values other than "null" and "gray" are treated as strings of rule
			// characters.
			String rules = GameData.mapTable[mapIndexInTable * GameData.mapTableStride + 4];
			// Sized to the rule length; characters that match no colour row leave trailing null
			// slots.
			srcColors = new String[rules.length()];
			dstColors = new String[rules.length()];
			
			//look for color change rules
			//1. look for the byte id of each layer(down to up) from rules and put them in array rules
			//2. search in coloTable, and put the corresponding lines into srcColors and dstColors
			int count = 0;
			// A rule character at index i matches a colorTable key that starts with that character
			// and whose length equals the number of characters left. For rules "ab", 'a' needs a
			// two-character key starting with 'a' and 'b' a one-character key starting with 'b'.
			// Columns 1 and 2 of the matching row give the source and target colours.
			for (int i = 0; i < rules.length(); ++i) {
				
				for (int j = 0; j < GameData.colorTable.length / GameData.colorTableStride; ++j) {
					
					if (GameData.colorTable[j * GameData.colorTableStride].length() == (rules.length() - i) &&
						rules.substring(i, i + 1).equals(GameData.colorTable[j * GameData.colorTableStride].substring(0, 1))) {
						
						srcColors[count] = GameData.colorTable[j * GameData.colorTableStride + 1];
						dstColors[count++] = GameData.colorTable[j * GameData.colorTableStride + 2];
						break;
					}
				}//for
			}//for
	
		}

		// The actor and chest lists start empty for each map; game.actors and game.npcs carry the
		// lasting objects.
		this.treasures = new ObjectList();
		this.mapPath = mapPath;
		this.actors = new ObjectList();
		new ObjectList();
		// View of 240x320 px with 16x16 px tiles; the object layer is set to 2.
		this.tileMap = new TileMap2(240, 320, 16, 16);
		this.tileMap.setObjectLayer(2);
		// Dropping the first four characters turns "/map/town.j11" into "/town.j11" for the
		// loader.
		this.tileMap.load(mapPath.substring(4, mapPath.length()), layers, srcColors, dstColors);
		cameraW = 240;
		cameraH = 320;
		// Layer data is indexed with the first cell index running along screen Y and the second
		// along screen X (see spawnObjects), so the layer's column count gives the map width in
		// tiles.
		mapWidth = tileMap.getLayerCols(0);
		mapHeight = tileMap.getLayerRows(0);
		// A shift by 4 multiplies by 16, the tile size.
		this.mapHeightPx = mapHeight << 4;
		this.mapWidthPx = mapWidth << 4;

		// mapTitle is static, so the latest loaded map's title is what every other reader sees.
		mapTitle = getMapName(this.mapPath);

		// pathMap is static and is replaced on each load, so setActorPath always searches the
		// latest map. It takes rows first, then columns.
		pathMap = new PathFinder((byte) mapHeight, (byte) mapWidth);

		// Spawning has to come after the tile map is loaded, because it reads layer 1 cells.
		spawnObjects();

		// 初始化宝箱
		initTreasure();

		// 检测地图文字的宽度 + 高度
		this.mapImage = Image.createImage(
				GameData.font.measureWidth(mapTitle, (byte) 3)+4,
				GameData.layoutTable[36][3] 
				+ GameData.layoutTable[37][3]
				);

		// 加入地图文字
		Graphics g = this.mapImage.getGraphics();
		// The image is as wide as the measured title plus 4 px and as tall as the heights of
		// layout entries 36 and 37 together; drawPanel builds its frame around this size.
		g.setClip(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());

		// The title is drawn into the image once here, and drawPanel copies the image to the
		// screen each frame.
		GameData.drawString(g, mapTitle, 0, 0, (byte) 3, this.game.textColors, true, Graphics.TOP | Graphics.LEFT);
		
	}//loadMap
	
	

	/**
	 * 释放资源
	 */
	public final void dispose() {

		// With actors null, render returns at once until loadMap runs again.
		actors = null;
		treasures = null;

		if (tileMap != null) {

			tileMap.release();
		}

		pathMap = null;
		chestAnimator = null;

		System.gc();
	}

	/*
	 * 将对象数据从地图拷贝到主池
	 */
	private void spawnObjects() {

		// When game.actors already has monsters, those objects are reused and the layer is not
		// scanned. No new Npc2 is created, and nothing is added to npcs or spawnList.
		if (this.game.actors.size() != 0) {
			for (int i = 0; i < this.game.actors.size(); i++)
				actors.add(this.game.actors.get(i));
			return;
		}

		int rows, cols;

		rows = tileMap.getLayerRows(1);
		cols = tileMap.getLayerCols(1);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int tile;
				// Codes 10..14 are skipped here and handled by initTreasure; 0 and 1 are plain or
				// blocking tiles.
				if (((tile = tileMap.layerCell(1, row, col)) > 1 && tile < 10) || (tile > 14 && tile < 47)) {
					Npc2 shape;
					//加入 暗器 使用ＩＤ值为-11
					shape = new Npc2(-11, tile, true);
					
					// These four fields hold a box reaching 2 tiles past the spawn tile, in
					// pixels. For col=5 they give 48..112, and their midpoint (48+112)/2=80 is the
					// spawn pixel col<<4. render measures the chase range from this midpoint.
					shape.wanderMinX = (col - 2) << 4;
					shape.wanderMaxX = (col + 2) << 4;
					shape.wanderMinY = (row - 2) << 4;
					shape.wanderMaxY = (row + 2) << 4;
					
					// Spawn coordinates are the tile's top-left pixel, not the +8 centre that
					// chests and tileToPixel use.
					shape.screenX = col << 4;
					shape.screenY = row << 4;
					
					// Talk targets and pushed blocks (a pushed block stands) go to npcs; the
					// others are the monsters that chase, and each has its drop entry.
					if (shape.talkable || shape.pushable) {
						if (shape.pushable)
							shape.moveSpeed = 0;
						this.game.npcs.add(shape);
					} else {
						this.game.actors.add(shape);
						// Each spawn entry holds only the tile code, which indexOfSpawn later
						// matches against an id.
						spawnList.add(new int[] { tile });
					}
					this.actors.add(shape);
				}
			}// for
		}// for
	}// spawnObjects

	
	
	/**
	 * Gives the pixel centre of a tile: tile 3 maps to 3*16+8 = 56. coorPixel computes the same
	 * value.
	 */
	public static int tileToPixel(int value) {
		return (value << 4) + 8;
	}
	
	public static int coorPixel(int value) {
		return (value << 4) + 8;
	}

	/**
	 * 获取摄像机最左边(最上边)的位置
	 * @param screenLength 屏幕的长度
	 * @param mapLength 地图的长度
	 * @param cameraPos 跟随对象的位置
	 */
	private static int getShowLeft(int screenLength, int mapLength, int cameraPos){
	
		// Keeps the focus centred but never scrolls past either map edge. Screen 240 and map 480:
		// a focus at 400 reaches 480-120=360, so the result is 240; one at 200 gives 80; one at 50
		// would give -70, so 0. A map no larger than the screen always gives 0.
		if(screenLength < mapLength){
			
			if(mapLength - (screenLength >> 1) <= cameraPos){
				return mapLength - screenLength;
			}
			
			int left = cameraPos - (screenLength >> 1);
			if(left < 0){
				return 0;
			}
			return left;
		}
		
		return 0;
		
	}//showLeft

	private void initTreasure() {

		// The chest sprite is built once and reused by every later map.
		if (chestAnimator == null) {
			chestAnimator = new Animator(
				new TileMap("/zhibiao.j10","/map/map.JFS")
			);
		}

		//保存宝箱位置
		if (treasures == null) {
			treasures = new ObjectList();
		}

		int rows, cols;
		
		rows = tileMap.getLayerRows(1);
		cols = tileMap.getLayerCols(1);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int tile;
				// Only codes 10..14 go on; 14 falls to the default case and makes no chest.
				if ((tile = tileMap.layerCell(1, row, col)) < 10 || tile > 14){
					continue;
				}
				switch (tile) {
				// Each chest is stored as {sprite type, frame, centre x, centre y}; codes 10, 11,
				// 12 and 13 give sprite types 3, 1, 2 and 0, with the frame starting at 0.
				case 10:
					treasures.add(new int[]{
						3, //宝箱类型串
						0,
						(col << 4) + 8, 
						(row << 4) + 8
					});
					break;
				case 11:
					treasures.add(new int[]{
							1, //宝箱类型串
							0,
							(col << 4) + 8, 
							(row << 4) + 8
						});
					break;
				case 12:
					treasures.add(new int[]{
							2, //宝箱类型串
							0,
							(col << 4) + 8, 
							(row << 4) + 8
						});
					break;
				case 13:
					treasures.add(new int[]{
							0, //宝箱类型串
							0,
							(col << 4) + 8, 
							(row << 4) + 8
						});
					break;
				default:
					break;
				}
			}// for
		}// for
	}// initTreasure

	/**
	 * Linear scan that returns the first entry whose first cell equals id, or -1.
	 */
	public final int indexOfSpawn(int id) {
		
		for (int spawnIndex = 0; spawnIndex < spawnList.size(); ++spawnIndex) {
			
			if (((int[])spawnList.get(spawnIndex))[ 0 ] == id) {
				return spawnIndex;
			}
		}
		return -1;
	}

	public final void rollDrops(int id) {

		int[]	entry ;
		
		drops = new ObjectList();

		// indexOfSpawn is called twice and both results are used directly, so id must be in
		// spawnList; the entry is removed after it is read.
		entry = ((int[]) spawnList.get(indexOfSpawn(id)));
		
		spawnList.removeAt(indexOfSpawn(id));

		int roll = GameUtil.randomInt( 0, 100); 

		// From the loop, an entry is laid out with a chance value at index 2 and item/quantity
		// codes in pairs at 1+2i and 2+2i. Every pair is tested against the one roll drawn above.
		for (int i = 1; i <= (entry.length - 3) / 2; i++) {
			
			if (GameData.rollChance(entry[2], i, roll)) {

				drops.add(new int[] { 
					entry[1 + i * 2],
					GameData.getDropQuantity(entry[2 + i * 2])
				});
			}//if
		}//for
	}//rollDrops

	
	public final void addProjectile(Npc2 shape) {
		
		addActor(shape);
	}
	
	
	public final void addMover(Hero2 mover) {
		
		addActor(mover);
	}

	/**
	 * 让摄像机跟随指定的对象
	 */
	public final void updateCamera(GameObject focus) {

		//滚动横向地图
		xCamera = getShowLeft(cameraW, mapWidthPx, focus.screenX);
		
		//滚动竖向地图
		yCamera = getShowLeft(cameraH, mapHeightPx, focus.screenY - cameraH / 4); 
		
	}// updateCamera

	/**
	 * 更新并绘制地图上可见的内容
	 */
	public final void render(Graphics g) {
		
		int i;
		GameObject shape;

		// Nothing is drawn before a map is loaded or after dispose.
		if (this.actors == null)
			return;

		int defLevel;

		// The view is first pulled in from the right and bottom edges, then pushed to 0. On a map
		// narrower than 240 px the first step goes negative and the second sets 0, so the left
		// edge wins.
		if (xCamera + 240 > mapWidthPx) {
			xCamera = mapWidthPx - 240;
		}
		if (yCamera + 320 > mapHeightPx) {
			yCamera = mapHeightPx - 320;
		}
		if (xCamera < 0) {
			xCamera = 0;
		}
		if (yCamera < 0) {
			yCamera = 0;
		}

		// Objects in state 11 leave the list before think runs; stepping i back keeps the next
		// object from being skipped.
		for (i = 0; i < this.actors.size(); i++) {
			shape = ((GameObject) this.actors.get(i));
			if (shape.state == 11){

				removeActor(shape);
				i--;
			}
		}
		
		// Every remaining actor runs think before sorting, so the order below uses this frame's
		// positions.
		for (i = 0; i < this.actors.size(); i++) {
			((GameObject) this.actors.get(i)).think();
		}

		// sort the list by y position for the depth buffer
		{
			// Insertion sort by screenY, keeping equal values in their order. Within one draw
			// band, objects lower on screen paint later and so overlap those above.
			Object tmp;
			ObjectList q = this.actors;
			for (int i1 = 1; i1 < q.size(); i1++)
				for (int j = i1; j > 0 && (((GameObject) q.get(j)).screenY < ((GameObject) q.get(j - 1)).screenY); j--) {
					tmp = q.get(j);

					q.set(q.get(j - 1), j);
					q.set(tmp, j - 1);
				}

		}
		
		// The base view goes down first and tile layer 2 on top of it, before any actor band.
		this.tileMap.paintView(g, xCamera, yCamera);
		this.tileMap.drawLayer(g, 2, 0, 0, xCamera, yCamera, cameraW, cameraH, 1);
		// 绘制 (in order)
		defLevel = 11;
		// Actors paint in drawBand bands: 11..19 over tile layer 2, 21..39 next, then 41..50
		// over tile layer 3. Chests and cursors go between the first two bands.
		renderLayer( g, defLevel, 19 );
		
		// 绘制宝箱
		if (treasures != null) {
			for (i = 0; i < treasures.size(); i++) {
				// Chests within 32 px outside the view are drawn and animated; others keep their
				// frame.
				if ((((int[])treasures.get(i))[2] - xCamera) > -32 
						&& (((int[])treasures.get(i))[2] - xCamera) <= 240 + 32
						&& (((int[])treasures.get(i))[3] - yCamera) >= -32
						&& (((int[])treasures.get(i))[3] - yCamera) <= 320 + 32
						) {
					chestAnimator.drawFrame(g,
							((int[]) treasures.get(i))[2] - xCamera,
							((int[]) treasures.get(i))[3] - yCamera,
							((int[]) treasures.get(i))[0],
							((int[]) treasures.get(i))[1] 
						);
					((int[]) treasures.get(i))[1]++;
					// The frame loops back to 0 after the last frame of that chest's sequence.
					if (((int[]) treasures.get(i))[1] >= chestAnimator.frameLength(((int[]) treasures.get(i))[0]))
						((int[]) treasures.get(i))[1] = 0;
				}
			}
		}
		
		
		// 绘制可见对象的光标
		for (i = 0; i < actors.size(); i++) {
			shape = ((GameObject) this.actors.get(i));

			// Visible, enabled, non-hidden objects that show a cursor get it centred on their
			// position, 2 px higher. Objects with frameId 1001 are left out while the HUD is
			// hidden.
			if (isOnScreen(shape.screenX, shape.screenY, shape.spriteWidth, shape.energy)
					&& shape.showsCursor && shape.enabled && !shape.hidden
					&& (shape.frameId != 1001 || !GameData.hudHidden)) {
							
				GameUtil.drawImage(g, GameData.cursorImage,
						shape.screenX - GameData.cursorImage.getWidth() / 2 - xCamera, 
						shape.screenY - GameData.cursorImage.getHeight() / 2 - yCamera - 2);
					
			}//if onScreen

		}
		
		
		
		// 主角靠近时让怪物追踪主角
		if (!GameData.hudHidden) {
			
			GameObject monster;
			for (int j = 0; j < this.game.actors.size() ; j++) {
				// state holds a state code here: 7 is never chased, 15 means chasing, 11 is
				// removed from actors at the start of render, 12 marks the selected NPC.
				if ((monster = (GameObject) this.game.actors.get(j)).state == 7)
					continue;

				// A monster starts chasing when it is within 48 px of the hero and within 80 px of
				// the centre of its wander box. It gets a new path to the hero's tile each frame
				// while both hold. Chasers outside the test keep calling update(0).
				if (GameUtil.approxDistance(
				        monster.screenX, monster.screenY, 
				        this.game.hero.screenX, this.game.hero.screenY
					) <= 48
						&& GameUtil.approxDistance(
								monster.screenX, 
								monster.screenY,
								(monster.wanderMinX + monster.wanderMaxX) / 2,
								(monster.wanderMinY + monster.wanderMaxY) / 2) < 80
					) {
					
					monster.state = 15;
					
					monster.targetTileX = this.game.hero.screenX / 16;
					monster.targetTileY = this.game.hero.screenY / 16;
					
					// The old path is cleared before setActorPath targets the hero's tile.
					monster.path = null;
					
					setActorPath(monster, monster.targetTileX, monster.targetTileY, 3); 
				} else if (monster.state == 15){
						
					// update is called with 0 on chasers outside the test; its effect depends on
					// GameObject.
					monster.update(0);
				}
			}// for
		}// if

		// The fill hides the tiles, chests and the first band already drawn; later bands and
		// effects draw over it, and the top tile layer is skipped below.
		if (GameData.clearBackground) {
			g.setClip(0, 0, cameraW, cameraH);
			g.setColor(GameData.clearColor);
			g.fillRect(0, 0, cameraW, cameraH);
		}
		
		//绘制 (in order)
		defLevel = 21;
		renderLayer( g, defLevel, 39 );
		
		// 第三层
		if (!GameData.clearBackground)
			this.tileMap.drawLayer(g, 3, 0, 0, xCamera, yCamera, cameraW, cameraH, 2);

		defLevel = 41;
		//绘制 (in order)
		renderLayer( g, defLevel, 50 );
		
		// 选出离主角最近的对象
		if (GameData.gameMode != 34 && this.game.npcs != null
				&& !this.game.selectionLocked && !GameData.hudHidden) {
			// Only NPCs closer than 32 px and not on a scripted walk (15) qualify, and a later one
			// replaces an earlier one only if strictly closer.
			int shortest = 32;
			// The threshold starts at 32, so only NPCs closer than that can be picked.
			int idx = -1;
			for (int j = 0; j < this.game.npcs.size(); j++) {
				if (((GameObject)this.game.npcs.get(j)).talkable
						&& ((GameObject)this.game.npcs.get(j)).frameId != 1001
						&& ((GameObject)this.game.npcs.get(j)).state != 15
						&& shortest > distanceBetween((GameObject)this.game.npcs.get(j), this.game.hero)) {

					shortest = distanceBetween((GameObject)this.game.npcs.get(j), this.game.hero);
					idx = j;

					// turnToHero and arrived run on each NPC that becomes the nearest so far, not
					// only on the one finally chosen.
					this.game.turnToHero(
						(GameObject) this.game.npcs.get(j)
					);
					((GameObject)this.game.npcs.get(j)).arrived = 1;
				}
			}
			
			if (idx != -1) {
				
				if(((GameObject)this.game.npcs.get(idx)).showsBubble){
				
				// The talk marker sits above the NPC by the height of its current animation
				// sequence plus 2 px.
				GameData.talkMarker.draw(
					g, 
					((GameObject)this.game.npcs.get(idx)).screenX - xCamera,
					((GameObject)this.game.npcs.get(idx)).screenY - yCamera - ((GameObject)this.game.npcs.get(idx)).animation.getHeight(((GameObject)this.game.npcs.get(idx)).sequence) - 2
				);

				GameData.talkMarker.update();
				
				}//if

				// Exactly one NPC ends up selected each frame that has a candidate.
				for (int i2 = 0; i2 < this.game.npcs.size(); i2++)
					((GameObject) this.game.npcs.get(i2)).selected = false;
				((GameObject)this.game.npcs.get(idx)).selected = true;

				// Only an NPC at stage 0 gets state 12 and turns to the hero.
				if (((GameObject)this.game.npcs.get(idx)).stage == 0) {
					((GameObject)this.game.npcs.get(idx)).state = 12;

					this.game.turnToHero(
						(GameObject)this.game.npcs.get(idx)
					);
				}
			} else {
				// With no candidate, every NPC is deselected, and those in state 12 that face the
				// hero return to state 0.
				for (int  k = 0; k < this.game.npcs.size(); k++) {
					((GameObject)this.game.npcs.get(k)).selected = false;
					if (((GameObject)this.game.npcs.get(k)).state == 12
							&& ((GameObject)this.game.npcs.get(k)).facesHero)
						((GameObject)this.game.npcs.get(k)).state = 0;
				}
			}

		}

		// renderLayer skips the hero with frameId 1001 while the HUD is hidden; it is painted here
		// instead, above every band and with the cursor under it.
		if (this.game.hero.frameId == 1001 && GameData.hudHidden) {
				
			GameUtil.drawImage(g, GameData.cursorImage, 
					this.game.hero.screenX - GameData.cursorImage.getWidth() / 2 - xCamera,
					this.game.hero.screenY - GameData.cursorImage.getHeight() / 2 - yCamera
			);
			
			this.game.hero.paint(g);
		}

		// render rain
		if (rain) {
			// Drop positions are kept in map pixels and drawn relative to the camera copied into
			// cx and cy.
			int roll, wid = cameraW, heg = cameraH, cx = xCamera, cy = yCamera;

			if (!rainInitialized) {
				// Arrays are sized for maxRainCount but only rainCount entries are used, so rainCount must not
				// exceed maxRainCount.
				rainX = new int[maxRainCount];
				rainY = new int[maxRainCount];
				rainSlant = new int[maxRainCount];
				rainType = new byte[maxRainCount];

				// initialize
				for (i = 0; i < rainCount; i++) {
					// Starting x values are i*8 without the camera offset; the first update wraps
					// them into the view.
					rainX[i] = (i << 3); // 设定x坐标
					rainY[i] = GameUtil.randomInt(0, 100) * heg / 100 + cy;
					rainSlant[i] = Math.abs(rainSpeed + GameUtil.randomInt(0, 5));
					rainType[i] = (byte) GameUtil.randomInt(0, 6);
				}
				rainInitialized = true;
			}
			g.setColor(0xe1e1e1);

			g.setClip(0, 0, wid, heg);

			if (rain && weatherTimer <= 1) {
				weatherTimer = weatherPeriod + GameUtil.randomInt(0, 80);
				Math.abs(GameUtil.randomInt(0, 5));
			}

			for (i = 0; i < rainCount; i++) {
					
				if (rain) {
					// Type 0 drops move 5 down and 3 left and draw as a 1 px diagonal; the others
					// move 7 down and 5 left and draw as a long streak.
					if (rainType[i] == 0) {
						rainY[i] += 5;
						rainX[i] -= 3;
					} else {
						rainY[i] += 7;
						rainX[i] -= 5;
					}
					// 越出屏幕 重新设定坐标
					rainY[i] = (rainY[i] - cy + heg) % heg + cy;
					rainX[i] = (rainX[i] - cx + wid) % wid + cx;
				
					// rainSlant moves one step up or down on some frames and is kept between 0 and
					// 5, dropping to 4 when it goes past 5.
					roll = GameUtil.randomInt(0, 10);
					if (roll > 8)
						rainSlant[i]++;
					if (roll < 2)
						rainSlant[i]--;

					if (rainSlant[i] < 0)
						rainSlant[i] = 0;
					if (rainSlant[i] > 5)
						rainSlant[i] = 4;
				} // if(rain)
				
				if (rainType[i] == 0) {
					g.drawLine(rainX[i] - cx, rainY[i] - cy, rainX[i] - cx - 1, rainY[i] - cy + 1);
				} else {
					g.drawLine(rainX[i] - cx, rainY[i] - cy, rainX[i] - cx - 7, rainY[i] - cy + 13);
				}
			}
		}// if

		if (snowSwitch) {
			
			int roll, cx = xCamera, cy = yCamera;

			g.setClip(0, 0, cameraW, cameraH);
			if (!snowInitialized) {
				// Arrays hold snowDensity flakes; setSceneMode sets flakeCount to 50, so 50 of the
				// 60 are used.
				snowX = new int[snowDensity];
				snowY = new int[snowDensity];
				flakeDrift = new int[snowDensity];
				snowType = new byte[snowDensity];

				snowFallSpeed = 2;
				
				// initialize
				for (i = 0; i < snowDensity; i++) {
					snowX[i] = GameUtil.randomInt(0, 100) * cameraW / 100 + cx; // 设定x坐标
					snowY[i] = GameUtil.randomInt(0, 100) * cameraH / 100 + cy;
					flakeDrift[i] = GameUtil.randomInt(0, 2);
					snowType[i] = (byte) GameUtil.randomInt(0, 2);
				}
				snowInitialized = true;
			}
			g.setColor(snowColor);
			
			// 计算雪的变化周期
			if (snowFalling) {
				// The timer counts down once per frame. At 1 or less it restarts at weatherPeriod
				// plus a random extra and draws a new sideways drift.
				if (weatherTimer > 1) {
					weatherTimer--;
				} else {
					weatherTimer = weatherPeriod + GameUtil.randomInt(0, 8);
					snowDrift = GameUtil.randomInt(0, 2);
					// snowDrift is redrawn until nonzero, so after each period every flake has some
					// sideways drift.
					while (snowDrift == 0) {
						snowDrift = GameUtil.randomInt(0, 2);
					}
				}
			}

			// flakeCount must not exceed snowDensity, the length of the snow arrays.
			for (i = 0; i < flakeCount; i++) {
				if (snowFalling) {
					// Each flake moves right by its drift plus snowSpeedX and down by
					// snowFallSpeed, then wraps around the view as the rain does.
					snowX[i] = snowX[i] + flakeDrift[i] + snowSpeedX;
					snowY[i] += snowFallSpeed;

					// 越出屏幕 重新设定坐标
					snowX[i] = (snowX[i] - cx + cameraW) % cameraW + cx;
					snowY[i] = (snowY[i] - cy + cameraH) % cameraH + cy;

					// 改变雪花方向
					if (weatherTimer <= 1) {
						roll = GameUtil.randomInt(0, 10);

						if (roll < -6) {
							flakeDrift[i] = GameUtil.randomInt(0, 2);
							while (flakeDrift[i] == 0) {
								flakeDrift[i] = GameUtil.randomInt(0, 2);
							}
						} else {
							flakeDrift[i] = snowDrift;
						}
					}
				}
				
				// Style 5 and above draws type-0 flakes as a 2x2 outline and others as one pixel.
				// Lower styles draw only type-0 flakes, as a coloured cross with a darker centre.
				if (snowStyle >= 5) {
					if (snowType[i] != 0) {
						g.drawLine(snowX[i] - cx, snowY[i] - cy, snowX[i] - cx, snowY[i] - cy);
					} else {
						g.drawRect(snowX[i] - cx, snowY[i] - cy, 1, 1);
					}
				} else if (snowType[i] == 0) {
					int px = snowX[i] - cx;
					int py = snowY[i] - cy;
					
					g.setColor(0xff247b);
					g.drawLine(px - 1, py - 1, px + 1, py + 1);
					g.drawLine(px - 1, py + 1, px + 1, py - 1);
					g.setColor(0xac0045);
					g.drawLine(px, py, px, py);
				}
			}
		} // if(snowSwitch)

		// 绘制漂渡的浮萍资源
		if (floaterActive) {
			g.setClip(0, 0, cameraW, cameraH);
			g.setColor(0xffffff);
			// Groups are in map pixels; each member is drawn with the black or white sprite by its
			// colour cell when near the view.
			for (i = 0; i < floaterSpark.size(); ++i) {

				if (spriteSparkBlack == null || spriteSparkWhite == null)
					break;

				for (int l = 0; l < ((int[])floaterSpark.get(i)).length / 4; l++) {
				
					int x = ((int[])floaterSpark.get(i))[l * 4];
					int y = ((int[])floaterSpark.get(i))[l * 4 + 1];
					int t = ((int[])floaterSpark.get(i))[l * 4 + 2];
					
					// Members with a colour value other than 1 or 2 are not drawn.
					if (t == 1 && isOnScreen( x, y, spriteSparkBlack.getWidth(), spriteSparkBlack.getHeight())) {
							
						GameUtil.drawImageRegion(g, 
							spriteSparkBlack, 
							x - xCamera, 
							y - yCamera, 
							0, 
							0,
							spriteSparkBlack.getWidth(), 
							spriteSparkBlack.getHeight()
						);
					}//if t == 1
					
					if (t == 2 && isOnScreen(x, y, spriteSparkWhite.getWidth(), spriteSparkWhite.getHeight())) {
						GameUtil.drawImageRegion(g, 
							spriteSparkWhite, 
							x - xCamera, 
							y - yCamera, 
							0, 
							0, 
							spriteSparkWhite.getWidth(), 
							spriteSparkWhite.getHeight());
					}
				}// for l
			}// for i

			// While paused, groups stay still and no new group is spawned.
			if (floaterActive && !GameData.paused) {

				for (int i1 = 0; i1 < floaterSpark.size(); i1++) {
					int group[] = (int[]) floaterSpark.get(i1);
					int offscreen = 0;

					// 判断浮动点是否出了屏幕
					if (floaterFlyToLeft) {
						// A group flying left is removed once every member is more than 40 px left
						// of the map; one flying right is removed once its leader passes 40 px
						// beyond the right edge. Stepping i1 back keeps the next group from being
						// skipped.
						for (int member = 0; member < group.length / 4; member++)
							if (group[member * 4] < -40)
								offscreen++;

						if (offscreen >= group.length / 4) {

							floaterSpark.removeAt(i1);
							i1--;
							continue;
						}
					} else if (group[0] > mapWidthPx + 40) {

						floaterSpark.removeAt(i1);
						i1--;
						continue;
					}
					// Each member moves by its own speed cell, which equals the leader's, so a
					// group keeps its shape.
					for (int member = 0; member < group.length / 4; member++) {
						group[member * 4] = floaterFlyToLeft ? group[member * 4]- group[member * 4 + 3]: group[member * 4] + group[member * 4 + 3];
					}
				}
				// A new group comes only when the countdown reaches 0 and fewer than
				// floaterMaxCount groups exist; the countdown restarts either way.
				if (floaterCountdown > 0)
					floaterCountdown--;
				else {
					if (floaterSpark.size() < floaterMaxCount) {
						ObjectList spark = floaterSpark;
						// Four cells per member, with a random member count.
						int group[] = new int[GameUtil.randomInt(2, 5) * 4];

						for (int member = 0; member < group.length / 4; member++) {
							
							if (member != 0) {
								// Followers sit to the right of the leader by twice a random
								// 30..100, so 60 px or more.
								group[member * 4] = group[0] + (GameUtil.randomInt(30, 100) << 1);
								// Index member*4-3 is the previous member's y; a follower is
								// placed a random whole number of sprite heights from it, using
								// the height of the leader's colour.
								group[member * 4 + 1] = group[member * 4 - 3] + 
									(group[2] == 1 ? spriteSparkBlack.getHeight(): spriteSparkWhite.getHeight()) * GameUtil.randomInt(-1, 2);
							} else {
								// The leader starts 5 px past the right edge when flying left, or
								// one sprite width left of 0 otherwise, at a random height on the
								// map.
								group[0] = floaterFlyToLeft ? mapWidthPx + 5 : -5 - spriteSparkBlack.getWidth();
								group[1] = GameUtil.randomInt(0, mapHeightPx);
							}
							
							if (GameUtil.randomInt(0, 100) < 50)
								group[member * 4 + 2] = 1; // 黑色时
							else
								group[member * 4 + 2] = 2; // 白色时
							
							// Speed is 1 or 3, chosen once for the leader and copied to every
							// follower.
							if (member == 0)
								group[member * 4 + 3] = GameUtil.randomInt(1, 2) == 1 ? 1 : 3; // 浮水移动速度
							else
								group[member * 4 + 3] = group[3];
						}
						spark.add(group);
					}
					// The next group waits between floaterIntervalMin and floaterIntervalMax
					// frames; setSceneMode sets the maximum to the minimum plus 5.
					floaterCountdown = GameUtil.randomInt(floaterIntervalMin, floaterIntervalMax);
				}
			}// !paused
		}// floaterActive
		
		if (petalSwitch) {
			// 绘制飞花
			for (int j = 0; j < petals.length; j++) {
				// Petals use screen pixels directly, with no camera offset. Each moves 3 px (size
				// 0) or 4 px right per frame, runs through its animation and wave table, and is
				// recreated once its x passes 240.
				petal.drawFrame(g, petals[j][0], petals[j][1], petals[j][2], petals[j][3]);

				petals[j][0] += (petals[j][2] == 0 ? 3 : 4);
				// y follows a rising line from the start point plus the wave offset. With a[4]=7
				// and 30 px travelled, y is 30*7/10 = 21 px above the start y, plus the wave
				// value.
				petals[j][1] = petals[j][7] - ((petals[j][0] - petals[j][6]) * petals[j][4] / 10) + waves[petals[j][5]];

				petals[j][3]++;
				if (petals[j][3] >= petal.frameLength(petals[j][2]))
					petals[j][3] = 0;

				petals[j][5]++;
				if (petals[j][5] >= waves.length)
					petals[j][5] = 0;

				// 重新设定飞花
				if (petals[j][0] > 240)
					petals[j] = createPetal(false);
			}
		}
			
		if (shaking) {
			// 激活摄像机晃动值
			if (!cameraSaved) {
				// The view position is saved once at the start of a shake, so every offset is
				// taken from that same point.
				savedCameraX = xCamera;
				savedCameraY = yCamera;
				cameraSaved = true;
			}

			// After shakeFrames offset frames the saved position comes back and all shake state
			// resets, ready for the next call to shake.
			if (shakeCount == shakeFrames) {
				shakeCount = 0;
				shaking = false;

				cameraSaved = false;

				xCamera = savedCameraX;
				yCamera = savedCameraY;
			} else {
				if (shakeMaxX != 0) {
					// The offset changes the camera after this frame is drawn, so it shows next
					// frame. Only the lower bound 0 is enforced here; render's opening clamp
					// handles the far edges.
					xCamera = savedCameraX + GameUtil.randomInt(-shakeMaxX, shakeMaxX);

					if (xCamera < 0)
						xCamera = 0;
				}
				if (shakeMaxY != 0) {
					yCamera = savedCameraY + GameUtil.randomInt(-shakeMaxY, shakeMaxY);

					if (yCamera < 0)
						yCamera = 0;
				}
				shakeCount++;
			}
		}
		
		//地图的变色渲染方案
		if (this.changeLightSwitch ) {
			// The tint covers the whole 240x320 view with changeLightColor at alpha
			// changeLightAlpha.
			GameUtil.fillRectAlpha(g,
				0,
				0, 
				240, 
				320, 
				changeLightColor, 
				changeLightAlpha
			); 
		}
		
		// 闪电
		if ((rain && GameUtil.randomInt(0, 1000) < 5) || lightningTime == 0 )	
		{
			// While raining a random flash happens; setting lightningTime to 2 schedules one more.
			// It drops to 1 this frame and 0 the next, so the frame after that flashes again at 0,
			// then the timer goes negative.
			GameUtil.fillRectAlpha(g,
				0,
				0, 
				240, 
				320, 
				0xffffff, 
				255
			);	
			
			if (lightningTime < 0)
				lightningTime = 2;
		}
	
		// Counting down every frame keeps lightningTime negative outside a flash sequence, so the
		// == 0 test fires only on the scheduled frame.
		lightningTime--;

		// The panel is drawn through GameData.graphics, not the g passed to render.
		drawPanel(GameData.graphics, 3, 3);
		
	}//render

	
	

	private void renderLayer(Graphics g, int startLayer, int endLayer) {
		
		// Every band value from start to end, inclusive, scans the whole actor list, so the work
		// grows with the band count times the actor count.
		for (int j = startLayer; j <= endLayer; j++)
			for (int i = 0; i < this.actors.size(); i++) {
				GameObject shape = ((GameObject) this.actors.get(i));

				// energy is passed as the object's height for culling.
				if (isOnScreen(shape.screenX, shape.screenY, shape.spriteWidth, shape.energy)) {
					
					if (shape.drawBand == j) {
						
						// In gameMode 34, objects with scriptId 999 are never painted.
						if ((GameData.gameMode == 34) && (shape.scriptId ==999)) {
							
							continue;
						}
						// While the background is cleared, only objects with canBeHit are painted.
						if(GameData.clearBackground){
							
							if(shape.canBeHit){
								shape.paint(g);
							}
							
						}else{
						
							if( !(shape.frameId == 1001 && GameData.hudHidden ) ) {
								
							// 绘制
								shape.paint(g);
							}
						}
						// removeCountdown counts down only while the shape is on screen. At zero the object
						// is removed by its scriptId, and i is stepped back so the next actor is not
						// skipped.
						if (shape.removeCountdown > 0) {
							
							shape.removeCountdown--;
							if (shape.removeCountdown == 0) {

								game.removeActorById(shape.scriptId);
								i--;
							}
						}
					}//if
				}//if
			}//for

	}//renderLayer
	
	
	/**
	 * 绘制地图名称的面板
	 * @param g 图形的引擎
	 */
	public final void drawPanel(Graphics g, int scene, int yPos) {
		
		// The panel spans the title image plus the corner width of layout entry 36 on both sides,
		// drawn at (2,2).
		int width = this.mapImage.getWidth() + 2 * GameData.layoutTable[36][2];
		int y = 2;
		int x = 2;

		// 四角的图形
		GameUtil.drawImageRegion(g,
			GameData.uiImage,
			x, 
			y,
			GameData.layoutTable[36]
		);

		// The lower corner pieces start 2 px below the height of the upper ones, leaving room for
		// the 2 px bars drawn next.
		GameUtil.drawImageRegion(g,
			GameData.uiImage, x,
			y + GameData.layoutTable[36][3] + 2,
			GameData.layoutTable[37]
		);

		GameUtil.drawImageRegion(g,
			GameData.uiImage,
			x + width - GameData.layoutTable[37][2], 
			y,
			GameData.layoutTable[38]
			);

		GameUtil.drawImageRegion(g,
			GameData.uiImage,
			x + width - GameData.layoutTable[37][2],
			y + GameData.layoutTable[36][3] + 2,
			GameData.layoutTable[39]
			);

		// 画出中间的横条
		GameUtil.fillRect(g,
			x + 4,
			y + GameData.layoutTable[36][3], width - 8,  2,  4723984);

		GameUtil.fillRect(g, x + 6,
			y + GameData.layoutTable[36][3], width - 12, 2, 16563777);

		GameUtil.fillRect(g,
			x + 11, 
			y + GameData.layoutTable[36][3], width - 22, 2, 11103040);

		GameUtil.fillRect(g, x + 12,
			y + GameData.layoutTable[36][3], width - 24, 2, 16316406);

		// fontH is the panel's inner height: both corner heights plus the 2 px gap. The fill and
		// border lines below are inset from it.
		int fontH = GameData.layoutTable[36][3] + GameData.layoutTable[37][3] + 2;

		// 填色
		GameUtil.fillRect(g, x + GameData.layoutTable[36][2],
				 y + 3,
				 width - (GameData.layoutTable[36][2] << 1), 
				 fontH - 6, 
				 4920595);

		//绘制上下两个边框.
		g.setColor(16706676);
		g.drawLine(x + GameData.layoutTable[36][2], y + 5, 
			x + width - GameData.layoutTable[36][2],  y + 5);

		g.setColor(16683544);
		g.drawLine(x + GameData.layoutTable[36][2], 
			y + fontH - 6, 
			x + width - GameData.layoutTable[36][2], 
			y + fontH - 6);

		g.setColor(12815718);
		g.drawLine(x + GameData.layoutTable[36][2], y + 6, 
			x + width - GameData.layoutTable[36][2],  y + 6);

		g.setColor(9057828);
		g.drawLine(x + GameData.layoutTable[36][2], y + fontH - 7,
				x + width - GameData.layoutTable[36][2], y + fontH - 7);

		GameUtil.fillRect(g,
			x + GameData.layoutTable[36][2], 
			y + 7,
			width - (GameData.layoutTable[36][2] << 1), 
			fontH - 14, 
			16776178);

		// The title lands inside the filled area, 3 px past the left corner width and 9 px from
		// the top.
		g.drawImage(this.mapImage, GameData.layoutTable[36][2] + 3, 9, Graphics.TOP | Graphics.LEFT);

	}//drawPanel
	
	
	
	
	

	private static int distanceBetween(GameObject s, GameObject s2) {

		// Measures from the objects' screenX/screenY positions with GameUtil.approxDistance.
		return GameUtil.approxDistance(s.screenX, s.screenY, s2.screenX, s2.screenY);
	}

	
	/**
	 * 判断位于指定位置的对象是否位于可视范围内.
	 * @param x 要判断的 x坐标.
	 * @return true, 位于可视范围.
	 */
	private static boolean isOnScreen(int x, int y, int w, int h) {
	
		//默认位于可视范围内
		boolean flag = true;

		// A 15 px margin is added on each side, plus the object's size on the far side. With
		// xCamera 100 and w 16, x counts as visible from 69 to 371.
		if (x + w < xCamera - 15 || x > (xCamera + cameraW + w + 15) || 
			y + h < yCamera - 15 || y > (cameraH + yCamera + h + 15)
				) {
			flag = false;
		}
		
		return flag;
	}


	/*
	 * 以下是飞花的代码//////////////////////////
	 */

	/**
	 * 创建飞花数据.
	 * @param isInit 是否初始化
	 * @return 飞花的数据.
	 */
	private int[] createPetal(boolean isInit) {

		int a[] = new int[8]; // x, y, sign, frame, xy, wave, x1, y1

		if (isInit) {
			
			// Initial petals are spread over the whole 240x320 view.
			a[0] = GameUtil.randomInt(0, 240);
			a[1] = GameUtil.randomInt(0, 320);
		} else {
			
			// Respawns choose x in -120..240; a negative pick enters from the left edge at a
			// random height, the rest rise from the bottom edge.
			a[0] = GameUtil.randomInt(-120, 240);
			
			if (a[0] < 0) {
				a[0] = 0;
				a[1] = GameUtil.randomInt(0, 320);
			} else {
				a[1] = 320;
			}//if
			
		}//if
		
		//花朵的规模,小, 大
		a[2] = GameUtil.randomInt(0, 100) > 65 ? 0 : 1;
		
		//随机花的动画帧.
		a[3] = GameUtil.randomInt(0, petal.frameLength(a[2]) - 1);
		//随机移动的速度调整
		a[4] = GameUtil.randomInt(5, 9);
		//随机花的波浪值
		a[5] = GameUtil.randomInt(0, waves.length - 1);
		
		// The start point is kept in cells 6 and 7 so render can compute height from the distance
		// travelled.
		a[6] = a[0];
		a[7] = a[1];

		return a;
	}

	/**
	 * 初始化飞花的数据, 固定创建10朵.
	 * @param variant 花的类型标志
	 */
	private void initPetals(int count, int variant) {

		TileMap sprite = null;

		String modelName = "/petal_leaf.j10";
		String sourceName = "/map/map.JFS";

		// Variant 0 loads the leaf sprite with a colour table from "/mapColor/pallett_leaf.mc";
		// variant 1 loads it as is. Either way ten petals are created.
		switch(variant){
	
			case 0:
				// 创建花朵使用到的资源.
				sprite = new TileMap(
					modelName, 
					sourceName, 
					new String[] { "petal_leaf.png" }, 
					GameUtil.readBitmapPixels("/mapColor/pallett_leaf.mc"),
					new byte[] { 1 }
				);
			
				break;
			case 1:
				
				sprite = new TileMap(
					modelName, 
					sourceName
				);
			
				break;
			default:
				break;
		}
		
		// 创建花朵使用到的资源. 
		petal = new Animator(sprite);
	
		// 创建花朵的数据
		petals = new int[10][];

		//创建花朵
		for (int i = 0; i < 10; i++)
			petals[i] = createPetal(true);

		//设置
		petalSwitch = true;
	}

	/**
	 * 切换场景的天气效果
	 * @param mode 0:无 1:下雨 2:飘浮物 3:无 4:下雪 5,6:飞花
	 */
	public final void setSceneMode(int mode) {

		// Rain, petals and their arrays are cleared on every call. The mode switch below turns on
		// at most one effect.
		rain = false;
		rainInitialized = true;
		rainX = null;
		rainY = null;
		rainSlant = null;
		rainType = null;

		// Floater and snow data are released only when that effect is running.
		if (floaterActive) {
			floaterActive = false;
			floaterSpark.clear();
			floaterSpark = null;
			spriteSparkBlack = null;
			spriteSparkWhite = null;
		}

		if (snowFalling) {
			snowSwitch = false;
			snowFalling = false;
			snowX = null;
			snowY = null;
			flakeDrift = null;
			snowType = null;
		}

		petal = null;
		petals = null;
		petalSwitch = false;

		// Modes 0 and 3 leave everything off after the reset.
		switch (mode) {
		case 0:
			return;
		case 1:
			if (!rain) {
				rain = true;
				rainInitialized = false;
				rainX = null;
				rainY = null;
				rainSlant = null;
				rainType = null;
				// Rain uses 50 of the 120 drop slots; the arrays are built on the next render.
				rainCount = 50;
			}
			return;
		case 2:
			if (!floaterActive) {
				floaterActive = true;
				floaterMaxCount = 10;
				floaterFlyToLeft = true;
				// New floater groups come every 10 to 15 frames, flying left, with at most 10
				// groups.
				floaterIntervalMax = floaterIntervalMin + 5;
				floaterSpark = new ObjectList(floaterMaxCount);
				spriteSparkBlack = JfsArchive.loadImage("/f1.png", "/map/map.JFS");
				spriteSparkWhite = JfsArchive.loadImage("/f2.png", "/map/map.JFS");

				// The map starts with a random number of groups already scattered over it, so the
				// effect does not begin empty.
				int groups = GameUtil.randomInt(0, floaterMaxCount);
				for (int n = 0; n < groups; n++) {
					int group[] = new int[4 * GameUtil.randomInt(2, 5)];

					for (int member = 0; member < group.length / 4; member++) {

						if (member != 0) {
							group[member * 4] = group[0] + (GameUtil.randomInt(30, 100) << 1);
							group[member * 4 + 1] = group[member * 4 - 3] + 
								(group[2] == 1 ? spriteSparkBlack.getHeight(): spriteSparkWhite.getHeight()) * GameUtil.randomInt(-1, 2);
						} else {
							// Starting groups put their leader anywhere on the map, not at an edge
							// as render does.
							group[member * 4] = GameUtil.randomInt(0, mapWidthPx);
							group[member * 4 + 1] = GameUtil.randomInt(0, mapHeightPx);
						}

						if (GameUtil.randomInt(0, 100) < 50)
							group[member * 4 + 2] = 1; // 黑色时
						else
							group[member * 4 + 2] = 2; // 白色时

						if (member == 0)
							group[member * 4 + 3] = GameUtil.randomInt(1, 2) == 1 ? 1 : 3; // 浮水移动速度
						else
							group[member * 4 + 3] = group[3];
					}
					floaterSpark.add(group);
				}
			}
			return;
		case 3:
			return;
		case 4:
			if (!snowFalling) {
				snowSwitch = true;
				snowFalling = true;
				snowInitialized = false;
				snowX = null;
				snowY = null;
				flakeDrift = null;
				snowType = null;
				// Snow arrays are built on the next render; 50 flakes are drawn, as single pixels
				// or 2x2 outlines.
				flakeCount = 50;
				snowStyle = 5;
			}
			return;
		case 5:
			initPetals(10, 0);
			return;
		case 6:
			initPetals(10, 1);
			break;
		default:
			break;
		}
	}

	/*
	 * 摄像机晃动效果代码/////////////////////////
	 */

	/** 摇晃摄像机.
	 *  @param xDis X轴晃动距离.
	 *  @param yDis Y轴晃动距离
	 * @param frames 晃动的时间
	 */
	public final void shake(int xDis, int yDis,  int frames) {
		// render applies the shake: it saves the current view and, for each of the next frames,
		// offsets it by up to xDis and yDis in either direction.
		shaking = true;
		shakeMaxX = xDis;
		shakeMaxY = yDis;
		shakeFrames = frames;
	}

	
	/** 寻路 */
	private static PathFinder pathMap;

	/**
	 * 设置对象的寻路路径
	 * @param actor	// 行走的对象
	 * @param tileX		// destination x position
	 * @param tileY		// destination y position
	 */
	public static void setActorPath(GameObject actor, int tileX, int tileY, int maxWalk) {

		// The start is the actor's clamped tile given as row then column; the target tiles follow
		// as given, with 16 as the last argument.
		actor.path = pathMap.findPath(
			clampTileY(actor.screenY),
			clampTileX(actor.screenX),
			tileX,
			tileY,
			16
			);
	}

	/**
	 * 检测特定坐标是否能行走
	 * @param x x轴坐标
	 * @param y y轴坐标
	 */
	public final boolean isWalkable(final int x, final int y) {

		// x and y are tile coordinates; anything outside layer 1 counts as blocked.
		if (x < 0 || y < 0 || y >= tileMap.getLayerRows(1) || x >= tileMap.getLayerCols(1))
			return false;

		// Code 1 in layer 1 blocks movement.
		if (tileMap.layerCell(1, y, x) == 1)
			return false;

		//碰撞检测
		for (int t = 0; t < this.actors.size(); t++) {
			
			GameObject shape = ((GameObject) this.actors.get(t));

			if (isOnScreen(shape.screenX, shape.screenY, shape.spriteWidth, shape.energy)) {
				
				// Actors with the tile centre more than spriteWidth+12 to their right or energy+5
				// below are passed over; the test is one-sided. Tile (3,4) has its centre at
				// (56,72).
				if ((x << 4) + 8 - shape.screenX  > shape.spriteWidth + 12 
					||(y << 4) + 8 - shape.screenY > shape.energy + 5) {
					continue;
				}
				
				// A solid actor blocks the tile when its position is within 16 px of the tile
				// centre on both axes.
				if (shape.solid) {
					if (Math.abs((x << 4) + 8 - shape.screenX) < (16)) { // collisionw
						if (Math.abs((y << 4) + 8 - shape.screenY) < (16)) { // collisionh

							return false;
						}// if
					}// if
				}// if

				if (shape.animation != null && shape.animation.getPartCount() > 0) {

					for (int j = 0; j < shape.animation.getPartCount(); j++) {
						
						// Animation parts whose attribute 1 equals 10 act as collision boxes:
						// attributes 2 and 3 offset the box from the actor, 4 and 5 give its size,
						// and it is tested against a 12x5 box at the tile centre.
						if (shape.animation.getPartAttribute(j, (byte) 1) == 10) {
							if (GameUtil.rectsIntersect((x << 4) + 8, (y << 4) + 8,
									12, 5, shape.screenX + shape.animation.getPartAttribute(j, (byte) 2),
									shape.screenY + shape.animation.getPartAttribute(j, (byte) 3),
									shape.animation.getPartAttribute(j, (byte) 4), shape.animation
											.getPartAttribute(j, (byte) 5))) {

								// 发现碰撞
								return false;
							}
						}// if
					}// for
				}// if
			}// if
		}// for
		return true;
	}// isWalkable

	/**
	 * 沿指定方向数出连续的非空格子数
	 * @param startX x轴坐标
	 * @param startY y轴坐标
	 * @param step 每步的距离
	 * @param direction 方向
	 */
	private int countFreeSteps(final int startX, final int startY, final int step, final int direction) {
		int steps = 0;
		int px = startX, py = startY;
		int col, row;
		row = clampTileY(py);
		col = clampTileX(px);
		if (col < 0 || row < 0)
			return 0;
		// Counts steps while the cell under the probe is non-zero, so a start on a 0 cell gives 0.
		// Directions are 0 down, 1 left, 2 right, 3 up. Tile indices stop at the last row or
		// column, so past the far edges the count is ended by the 20-step cap and never exceeds
		// 21.
		while (tileMap.layerCell(1, row, col) != 0) {
			switch (direction) {
			case 0:
				py = py + step;
				break;
			case 1:
				px = px - step;
				break;
			case 2:
				px = px + step;
				break;
			case 3:
				py = py - step;
				break;
			}
			steps++;
			row = clampTileY(py);
			col = clampTileX(px);
			if (col < 0 || row < 0 || steps > 20) {
				break;
			}
		}
		return steps;
	}

	/**
	 * Turn the actor to a direction
	 * 
	 * @param chara The Sprite that turns.
	 * @param blockedDir 被挡住的方向. 0 down 1 left 2 right 3 up
	 */
	public final void turnActor(GameObject chara, int unit, final int blockedDir) {

		int newDir;
		int c;
		newDir = -100;
		int x1 = 0, x2 = 0;
		int y1 = 0, y2 = 0;
		// Probes the two sides next to the blocked direction and turns toward the side with the
		// shorter run of non-zero cells. Ties go right, down, down and left for blocked directions
		// 0, 1, 2 and 3.
		switch (blockedDir) {
		case 0:
			x1 = chara.screenX - 6;
			y1 = chara.screenY + 4;

			x2 = chara.screenX + 6;
			y2 = chara.screenY + 4;

			// Blocked going down: one probe runs left from 6 px left of the actor, the other right
			// from 6 px right of it, both 4 px lower.
			c = countFreeSteps(x1, y1, 4, 1);
			int c2 = countFreeSteps(x2, y2, 4, 2);
			if (c < c2) {
				newDir = 1;
			} else if (c >= c2) {
				newDir = 2;
			}
			break;
		case 1:
			x1 = chara.screenX - 6 - 4;
			y1 = chara.screenY;

			x2 = chara.screenX - 6 - 4;
			y2 = chara.screenY - 5;
			// Blocked going left: probes start 10 px to the left, one running down from the feet
			// and one running up from 5 px higher.
			c = countFreeSteps(x1, y1, 4, 0);
			c2 = countFreeSteps(x2, y2, 4, 3);
			if (c <= c2) {
				newDir = 0;
			} else if (c > c2) {
				newDir = 3;
			}
			break;

		case 2:
			
			x1 = chara.screenX + 6 + 4;
			y1 = chara.screenY - 5;

			x2 = chara.screenX + 6 + 4;
			y2 = chara.screenY;
			// Blocked going right: probes start 10 px to the right; the first runs up from 5 px
			// above the feet, the second down from the feet.
			c = countFreeSteps(x1, y1, 4, 3);
			c2 = countFreeSteps(x2, y2, 4, 0);
			if (c >= c2) {
				newDir = 0;
			} else {
				newDir = 3;
			}
			break;

		case 3:
			x1 = chara.screenX - 6;
			y1 = chara.screenY - 5 - 4;

			x2 = chara.screenX + 6;
			y2 = chara.screenY - 5 - 4;

			// Blocked going up: probes start 9 px above the feet, 6 px to either side, running
			// left and right.
			c = countFreeSteps(x1, y1, 4, 1);
			c2 = countFreeSteps(x2, y2, 4, 2);
			if (c <= c2) {
				newDir = 1;
			} else if (c > c2) {
				newDir = 2;
			}
			break;
		}

		// Move the Actor if the character can move that way
		if (newDir != -100) {

			// The actor moves 4 px only if both the tiles and the NPCs allow it. The new facing is
			// stored in facing even when the move fails.
			if (canMove(chara, 4, newDir, 12, 5) && findBlockingActor(chara, newDir, 6) < 0) {

				switch (newDir) {
				case 0:
					chara.screenY += 4;
					break;

				case 1:
					chara.screenX -= 4;
					break;

				case 2:
					chara.screenX += 4;
					break;

				case 3:
					chara.screenY -= 4;
					break;
				}
			}
			// facing changes even when the 4 px step was refused.
			chara.facing = newDir;
		}
	}

	/**
	 * Returns true or false if the Character can move
	 * 
	 * @param chara The Character that moves.
	 * @param offset Amount of pixels to move.
	 * @param direction Direction to move.
	 * @param collisionW width of the collsion.
	 * @param collisionH height of the collsion.
	 * @return whether the actor can move or no true,false
	 */
	public final boolean canMove(GameObject chara, int offset, final int direction, int collisionW, int collisionH) {
		int x1 = 0;
		int y1 = 0;
		int tileX2 = 0;
		int tileY2 = 0;

		int tileX1 = 0, tileY1 = 0;

		// Builds a probe box of collisionW x collisionH, offset px ahead, and checks the two tiles
		// at its leading corners. Going down from (100,200) with width 12 and offset 4: x1=94,
		// y1=204, tiles (row 12, col 5) and (row 12, col 6).
		switch (direction) {
		case 0:
			x1 = chara.screenX - collisionW / 2;
			y1 = chara.screenY + offset;
			// For pushable actors the probe point is lifted 1 px.
			if (chara.pushable)
				y1--;
			tileY1 = clampTileY(y1);
			tileX1 = clampTileX(x1);
			tileY2 = clampTileY(y1);
			tileX2 = clampTileX(x1 + collisionW);
			break;
		case 1:

			x1 = chara.screenX - collisionW / 2 - offset;
			y1 = chara.screenY;
			if (chara.pushable)
				y1--;
			tileY1 = clampTileY(y1);
			tileX1 = clampTileX(x1);
			tileY2 = clampTileY(y1 - collisionH);
			tileX2 = clampTileX(x1);
			break;
		case 2:

			x1 = chara.screenX + collisionW / 2 + offset;
			y1 = chara.screenY;
			if (chara.pushable)
				y1--;
			tileY1 = clampTileY(y1);
			tileX1 = clampTileX(x1);
			tileY2 = clampTileY(y1 - collisionH);
			tileX2 = clampTileX(x1);

			break;
		case 3:

			x1 = chara.screenX - collisionW / 2;
			y1 = chara.screenY - (collisionH) - offset;
			tileY1 = clampTileY(y1);
			tileX1 = clampTileX(x1);
			tileY2 = clampTileY(y1);
			tileX2 = clampTileX(x1 + collisionW);
			break;

		}

		if (tileX1 < 0 || tileX2 < 0 || tileY1 < 0 || tileY2 < 0)
			return false;

		// Code 1 at either corner tile blocks.
		if (tileMap.layerCell(1, tileY1, tileX1) == 1)
			return false;
		if (tileMap.layerCell(1, tileY2, tileX2) == 1)
			return false;

		boolean blocked = false;

		for (int i = 0; i < this.actors.size(); i++) {
			GameObject shape = ((GameObject) this.actors.get(i));

			// A pushed block is in actors too and does not stop itself.
			if (shape == chara)
				continue;
			// First test: the probe against a 16x17 box whose bottom centre is the solid actor's
			// position.
			if (shape.solid
				&& GameUtil.rectsIntersect(
					x1, y1, collisionW, collisionH,
					shape.screenX - 8,
					shape.screenY - 16,
					16,
					17)) {
				blocked = true;
				break;
			}

			if (shape.solid) {

				int x3 = x1, y3 = y1;
				// Second test: the probe moves up half its height when the actor faces sideways,
				// and left half its width when it faces right. This uses chara.facing, not the
				// direction argument, and checks against a 14x8 box at the actor's feet.
				if (chara.facing == 1 || chara.facing == 2) {
					y3 -= collisionH / 2;
				}
				if (chara.facing == 2) {
					x3 -= collisionW / 2;
				}

				if (GameUtil.rectsIntersect(x3, y3, collisionW, collisionH,
					shape.screenX - 7, shape.screenY - 8, 14, 8)) {

					blocked = true;
					break;
				}
			}// if
		}
		return !blocked;
	}
	
	public final int findBlockingActor(GameObject chara, final int direction, final int y) {
		// Probes a 12x5 box 6 px ahead. NPCs that are not pushable, and any sharing chara's frameId,
		// never block. Returns an index into game.npcs, or -1.
		for (int i2 = 0; i2 < this.game.npcs.size(); i2++) {
			GameObject shape = ((GameObject) this.game.npcs.get(i2));
			if (shape.solid) {
				if (shape.pushable == false) {
					continue;
				}
				if (shape.frameId == chara.frameId) {
					continue;
				}

				if (GameUtil.rectsIntersect(
					directionX(chara, direction, 6, 12),
					directionY(chara, direction, 6, 5),
					12, 5,
					shape.screenX - 8,
					shape.screenY - 16,
					16,
					16)) {
					return i2;
				}
			}

		}
		return -1;
	}
	
	/**
	 * Left x of a w-wide probe box, moved offset px toward the direction. With screenX 100, w 12
	 * and offset 6: direction 2 gives 100, direction 1 gives 88. Unknown directions give -1.
	 */
	private static int directionX(GameObject c, final int direction, final int offset, final int w) {
		switch (direction) {
		case 0:
			return c.screenX - w / 2;
		case 1:
			return c.screenX - w / 2 - offset;
		case 2:
			return c.screenX - w / 2 + offset;
		case 3:
			return c.screenX - w / 2;
		}

		return -1;
	}

	/**
	 * Top y of an h-high probe box whose bottom sits at the actor's feet, moved offset px down for
	 * 0 and up for 3. Direction 0 with h 5 and offset 6 gives screenY+1.
	 */
	private static int directionY(GameObject chara, final int direction, final int offset, final int h) {
		switch (direction) {
		case 0:
			return chara.screenY - h + offset;
		case 1:
			return chara.screenY - h;
		case 2:
			return chara.screenY - h;
		case 3:
			return chara.screenY - h - offset;
		}
		return -1;
	}

	/**
	 * 主角推动指定的对象.
	 * @param walker 推动的主角.
	 * @param blockIndex 被推对象的序号.
	 */
	public final boolean tryPush(Hero2 walker, int blockIndex, int offset) {

		
		GameObject block = ((GameObject) this.game.npcs.get(blockIndex));

		int probeY;
		int probeX;

		// The probe is a 14x11 box 2 px ahead of the block in the walker's facing direction.
		probeX = directionX(block, walker.facing, 2, 14);
		probeY = directionY(block, walker.facing, 2, 11);

		// A push needs the walker within 4 px of the block on either axis, and tile and
		// solid-actor room for the block to move 2 px.
		if ((Math.abs(block.screenX - walker.screenX) <= 4
				|| Math.abs(block.screenY - walker.screenY) <= 4
			) && canMove(block, 2, walker.facing, 14, 11)) {

			if (findPushedBlock(block, probeX, probeY) < 0) {
				// The block moves 2 px only when it lies beyond the walker in the facing
				// direction.
				switch (walker.facing) {
				case 0:
					if (block.screenY > walker.screenY)
						block.screenY += 2;
					break;
				case 1:
					if (block.screenX < walker.screenX)
						block.screenX -= 2;
					break;
				case 2:
					if (block.screenX > walker.screenX)
						block.screenX += 2;
					break;
				case 3:
					if (block.screenY < walker.screenY)
						block.screenY -= 2;
					break;
				default:
					break;
				}
				// true is returned once the checks pass, even when the side test above left the
				// block where it was.
				return true;
			}
			return false;
		}
		return false;

	}

	private int findPushedBlock(GameObject block, final int x, final int y) {
		for (int i2 = 0; i2 < game.npcs.size(); i2++) {
			GameObject shape = ((GameObject) this.game.npcs.get(i2));
			// The pushed block is recognised by scriptId, so it does not block itself.
			if (shape.scriptId != block.scriptId
					&& shape.solid) {
				if (shape.frameId == 1001)
					continue;
				// Each other solid NPC is tested as a 14x11 box whose bottom centre is its
				// position; NPCs with frameId 1001 are skipped.
				if (GameUtil.rectsIntersect(x, y, 14, 11,
					shape.screenX - 7, shape.screenY - 11, 14, 11)) {

					return i2;
				}
			}
		}
		return -1;
	}
	
}
