package app.network;

/**
 * 同步检查：判断后台同步返回码。
 */
public class SyncChecker {

    /**
     * 判断后台同步返回码是否为 9。
     * @param syncAccount 后台同步返回码
     * @return 返回码为 9 时为 true
     */
    public static boolean isSyncAccepted(int syncAccount){
        // Only exactly 9 is accepted; every other value returns false.
        return syncAccount==9;
    }

}
