package dream;

/**
 * Shared colour constants, audio paths and UI labels; the public non-final fields can be changed
 * at runtime by any class.
 */
public final class GameConfig {
    public static int accentColor = 0xFF6D00;
    public static int highlightColor = 0xFFF100;
    public static int baseColor = 0x5AA0;
    public static int shadowColor = 0x91FFFF;

    private static final int[][] colorPalette = {
            {0x8BC642, 0xFDCB01, 0xFF9421},
            {0xFDCB01, 0xFF9421, 0x8BC642}
    };

    public static final int[] PAUSEMENU_COLORS = {0xE0C7A2, 0xF2E4BF, 0xFFFEF0};
    private static final int[] PACHANGZHEN_COLORS = {0xFEFDBB, 0xCDA170};
    private static final int[] RED = {0xFF0000, 0xBD9160};

    // Music file paths
    public static final String[] musicPaths = {"/music/sg1.mid", "/music/sg2.mid", "/music/sg3.mid", "/music/sg4.mid"};
    private static final int[] ORANGE = {0x000000, 0x26B270, 0x9D00AD, 0x0079C5};

    // Menu labels (Chinese UI text)
    public static final String[] menuLabels = {
            "正版激活",    // Genuine activation
            "增值套餐",    // Value-added packages
            "加倍经验",    // Double experience
            "加倍掉率",    // Double drop rate
            "宝箱开锁",    // Treasure box unlock
            "读取进度",    // Load progress
            "游戏音乐",    // Game music
            "退出游戏",    // Exit game
            "开启轻功"     // Enable qinggong (light-body skill)
    };

    /**
     * Mutable public byte array, so writes through it are seen by every reader.
     */
    public static byte[] PHYSICS = {2, 3, 4, 8};
    public static String primaryLabel = "确认";     // Confirm
    public static String secondaryLabel = "点播";    // On demand
    public static String tertiaryLabel = "取消";    // Cancel
}
