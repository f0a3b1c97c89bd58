// Stand-in for the host platform's IOperateInfo: one error or validation message of an operation, for one data row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
