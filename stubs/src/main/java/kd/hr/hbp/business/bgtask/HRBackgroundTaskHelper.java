// Stand-in for the HR platform's background-task helper: a task is a row of "standin_bgtask" whose progress is updated.
package kd.hr.hbp.business.bgtask;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBackgroundTaskHelper {

    private static final String ENTITY = "standin_bgtask";
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String taskFormId, String name, boolean showProgress, String pageId,
        Map<String, Object> customParams) {
        DynamicObject task = DataStore.newObject(ENTITY);
        task.set("formid", taskFormId);
        task.set("name", name);
        task.set("pageid", pageId);
        task.set("params", JSON.toJSONString(customParams));
        task.set("progress", 0);
        task.set("status", "running");
        task.set("createtime", new Date());
        DataStore.save(task);
        return String.valueOf(task.getPkValue());
    }

    public synchronized void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> result) {
        DynamicObject task = null;
        for (DynamicObject row : DataStore.rows(ENTITY)) {
            if (String.valueOf(row.getPkValue()).equals(taskId)) {
                task = row;
                break;
            }
        }
        if (task == null) {
            return;
        }
        task.set("progress", progress);
        task.set("desc", desc);
        if (progress >= 100) {
            task.set("status", "finished");
        }
        DataStore.save(task);
    }
}
