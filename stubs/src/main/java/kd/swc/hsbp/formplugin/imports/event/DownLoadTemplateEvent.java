/* Stand-in for the platform: the template workbook before it is written, where the import plug-in may add sheets. */
package kd.swc.hsbp.formplugin.imports.event;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownLoadTemplateEvent {
    private final SXSSFWorkbook wb;

    public DownLoadTemplateEvent(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
