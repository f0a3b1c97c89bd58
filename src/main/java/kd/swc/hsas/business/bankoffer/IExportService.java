package kd.swc.hsas.business.bankoffer;

/**
 * 导出功能服务接口
 */
public interface IExportService {

    /**
     * 获取导出数据
     */
    void getExportData();

    /**
     * 组装导出数据
     */
    void assembleExportData();

    /**
     * 处理导出数据
     */
    void dealExportData();

}
