// Stand-in for the host platform's DLockInfo: who holds an in-process lock and since when.
package kd.bos.dlock;

import java.io.Serializable;

public class DLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String owner;
    private final long lockTime;

    public DLockInfo(String key, String owner, long lockTime) {
        this.key = key;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getOwner() {
        return owner;
    }

    public long getLockTime() {
        return lockTime;
    }
}
