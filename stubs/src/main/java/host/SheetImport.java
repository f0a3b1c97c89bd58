// Stand-in host: the import page's part of a person-type spreadsheet import, and no more. It builds the
// import configuration, parses each .xlsx file with the layout's sheet handler on this thread while one
// pool thread runs the import task, and answers the row errors and the progress the page would show.
package host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.form.StandInFormView;
import kd.bos.impt.ExcelReader;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.IPersonImportPlugin;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.PersonImportDataTask;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsas.business.dataport.PersonImportSheetHandler;

public final class SheetImport {

    private SheetImport() {
    }

    /**
     * relation: the PersonImportHelper method that builds the entity relation; plugin and task: the import
     * plugin and the import task classes; file: a path or, failing that, a class-path resource.
     */
    public static Map<String, Object> run(String relation, String plugin, String task, String file) throws Exception {
        ImportEntityRel rel = (ImportEntityRel) PersonImportHelper.class.getMethod(relation).invoke(null);
        Map<String, String> entityOps = new LinkedHashMap<>(4);
        entityOps.put(rel.getMainEntity().getEntityId(), rel.getMainEntity().getOpKey());
        for (ImportEntity other : rel.getOtherEntities()) {
            entityOps.put(other.getEntityId(), other.getOpKey());
        }
        StandInFormView view = new StandInFormView();
        PersonImportConfig conf = new PersonImportConfig(view, rel, entityOps,
                (IPersonImportPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance(),
                Collections.singletonList(file));
        Constructor<?> taskConstructor = Class.forName(task).getConstructor(RequestContext.class,
                PersonImportConfig.class, String.class);
        PersonImportDataTask importTask = (PersonImportDataTask) taskConstructor.newInstance(RequestContext.get(), conf,
                "import");
        ExecutorService pool = ThreadPools.newExecutorService("personimport", 1);
        Future<?> running = pool.submit(importTask);
        Map<String, Object> result = new LinkedHashMap<>(4);
        try (InputStream in = Files.exists(Paths.get(file)) ? new FileInputStream(file)
                : SheetImport.class.getResourceAsStream(file)) {
            new ExcelReader().read(in, new PersonImportSheetHandler(conf, file, conf.getBillQueue()));
        } catch (RuntimeException e) {
            result.put("parseError", e.getMessage());
        }
        conf.addCompleteUrl(file);
        running.get();
        pool.shutdown();
        PersonImportLogger logger = conf.getUrlLoggers().get(file);
        result.put("rowErrors", logger.getLogCache());
        Map<String, String> progress = new LinkedHashMap<>(4);
        for (String key : Arrays.asList("importprogress", "importedcount", "importerrorcount")) {
            progress.put(key, view.getPageCache().get(key));
        }
        result.put("progress", progress);
        return result;
    }
}
