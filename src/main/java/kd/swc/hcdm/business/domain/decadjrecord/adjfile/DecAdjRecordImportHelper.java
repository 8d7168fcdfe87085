package kd.swc.hcdm.business.domain.decadjrecord.adjfile;

import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;

/**
 * 定调薪记录导入导出帮助类
 */
public final class DecAdjRecordImportHelper {
    private DecAdjRecordImportHelper() {
    }

    /**
     * 为指定的基础资料列加上编码索引列（字段.number），导出的文件可据此重新导入
     */
    public static void addExportHeaderIndex(BeforeCreateHeaderColumnEventArgs args, Set<String> fieldNumberSet) {
        List<String> headers = args.getHeaders();
        for (String field : fieldNumberSet) {
            int at = headers.indexOf(field);
            String index = field + ".number";
            if (at >= 0 && !headers.contains(index)
                && EntityMetadataCache.getDataEntityType(args.getEntityId()).getProperty(field) instanceof BasedataProp) {
                headers.add(at + 1, index);
            }
        }
    }

    /**
     * 为指定的基础资料列加上编码索引列（字段.number），导入模板可按编码匹配
     */
    public static void addImportHeaderIndex(kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs args, Set<String> fieldNumberSet) {
        List<String> headers = args.getHeaders();
        for (String field : fieldNumberSet) {
            int at = headers.indexOf(field);
            String index = field + ".number";
            if (at >= 0 && !headers.contains(index)
                && EntityMetadataCache.getDataEntityType(args.getEntityId()).getProperty(field) instanceof BasedataProp) {
                headers.add(at + 1, index);
            }
        }
    }
}
