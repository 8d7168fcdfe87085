/* Stand-in for the platform: the parsed rows before they go to the temporary store (rows with a "data" column holding a row as JSON); plug-ins may push them in batches of their own. */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.algo.Row;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeTempStoreInstoreArgs extends HRImportEventArgs {
    private final Map<String, Iterator<Row>> datas;
    private final Semaphore groupSemaphore = new Semaphore(1);
    private final List<List<ImportBillData>> pushed = new ArrayList<>();

    public BeforeTempStoreInstoreArgs(Map<String, Iterator<Row>> datas) {
        this.datas = datas;
    }

    public Map<String, Iterator<Row>> getDatas() {
        return datas;
    }

    public Semaphore getGroupSemaphore() {
        return groupSemaphore;
    }

    public void pushInstore(List<ImportBillData> batch) {
        pushed.add(batch);
    }

    public List<List<ImportBillData>> getPushed() {
        return pushed;
    }
}
