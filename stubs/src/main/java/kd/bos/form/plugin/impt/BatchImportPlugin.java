/* Stand-in for the platform: the batch import: reads the .xlsx (first row: field keys, "f.number" for a basedata column matched on its
 * number), hands the rows batch by batch to beforeSave, then saves each row still there, looking up its basedata
 * columns in the store (HR import plug-ins may narrow the lookup), and logs the errors of each row. */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class BatchImportPlugin {
    private String billFormId;
    private Path file;
    private List<Object> hooks = new ArrayList<>();
    private final ImportLogger logger = new ImportLogger();
    private final List<ImportBillData> rows = new ArrayList<>();

    public void init(String billFormId, Path file, List<Object> hooks) {
        this.billFormId = billFormId;
        this.file = file;
        this.hooks = hooks;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected void resolveExcel() {
        DataFormatter fmt = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject data = new JSONObject(true);
                ImportEntityMapping mapping = new ImportEntityMapping();
                for (int c = 0; row != null && c < head.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    String v = cell == null ? "" : fmt.formatCellValue(cell).trim();
                    if (v.isEmpty()) {
                        continue;
                    }
                    String[] key = fmt.formatCellValue(head.getCell(c)).trim().split("\\.", 2);
                    if (key.length > 1) {
                        JSONObject ref = data.getJSONObject(key[0]);
                        data.put(key[0], ref == null ? ref = new JSONObject(true) : ref);
                        ref.put(key[1], v);
                        mapping.getCols().putIfAbsent(key[0], new ImportEntityMapping.ColInfo(key[1]));
                    } else {
                        data.put(key[0], v);
                    }
                }
                rows.add(new ImportBillData(data, r + 1, mapping));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void importData() throws Throwable {
        resolveExcel();
        int size = isForceBatch() ? getBatchImportSize() : Math.max(rows.size(), 1);
        for (int i = 0; i < rows.size(); i += size) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(i, Math.min(rows.size(), i + size)));
            beforeSave(batch, logger);
            if (!batch.isEmpty()) {
                save(batch, logger);
            }
        }
    }

    /** Runs the import; the errors of each row are in the logger. */
    public ImportLogger run() {
        try {
            importData();
        } catch (Throwable e) {
            logger.log(0, e);
        }
        return logger;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            if (bill.isEmpty()) {
                continue;
            }
            DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(billFormId));
            List<String> refs = new ArrayList<>();
            for (Map.Entry<String, Object> e : bill.getData().entrySet()) {
                DynamicProperty p = o.getDataEntityType().getProperty(e.getKey());
                if (p instanceof BasedataProp) {
                    refs.add(e.getKey());
                } else if (p != null) {
                    o.set(e.getKey(), Store.convert(p, e.getValue()));
                }
            }
            boolean ok = true;
            for (String key : refs) {
                DynamicProperty p = o.getDataEntityType().getProperty(key);
                String entity = p.getBaseEntityId(o);
                List<QFilter> filters = new ArrayList<>();
                JSONObject ref = bill.getData().getJSONObject(key);
                ref.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
                BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(key, entity, filters.toArray(new QFilter[0]));
                hooks.stream().filter(h -> h instanceof HRImportPlugin).forEach(h -> ((HRImportPlugin) h).beforeQueryRefBd(args));
                QFilter[] fs = args.getFilters();
                List<DynamicObject> found = entity == null ? new ArrayList<>() : Store.load(entity, fs);
                if (found.isEmpty()) {
                    logger.log(bill.getStartIndex(), "“" + key + "”的值“" + ref.values() + "”不存在。").fail();
                    ok = false;
                } else {
                    o.set(key, found.get(0).getPkValue());
                }
            }
            if (ok) {
                ids.add(Store.save(o));
            }
        }
        return ApiResult.success(ids);
    }
}
