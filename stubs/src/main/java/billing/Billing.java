package billing;

/**
 * STAND-IN, not the game's code: the SMS billing through which the system menu orders its extras
 * (正版激活, 增值套餐, 加倍经验, 加倍掉率, 宝箱开锁, 开启轻功). The real service sends a premium-rate SMS and
 * can't be had outside a phone network, so this one always answers unpaid. Only a test's own call to
 * setPaid makes it answer paid; nothing in the game calls setPaid.
 */
public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    /** For tests only: the answer later orders get. */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /** Orders extra n; true if it was paid. */
    public static boolean order(int n) {
        return paid;
    }
}
