/*
 * Before the form binds data, it asks the hrcs IHRCSService for prompt texts keyed by tab id for
 * the hintap control of the current entity. It rewrites each image src found in that HTML into an
 * absolute address under the domain context URL, then writes each text into the matching hint tab.
 * getImageSrc does the extraction with the shared regex.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪酬调整档案单据多语中台提示文本和示例图片地址处理
 */
public class SalaryAdjFileExamplePlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(SalaryAdjFileExamplePlugin.class);
    /**
     * Matches, case-insensitively, an img tag whose src attribute, quoted or not, ends in one of
     * the listed image extensions; group 1 is the opening quote if any and group 2 the address.
     */
    private static Pattern PATTERN = Pattern.compile("<img\\b[^>]*\\bsrc\\b\\s*=\\s*('|\")?([^'\"\n\r\f>]+(\\.jpg|\\.bmp|\\.eps|\\.gif|\\.mif|\\.miff|\\.png|\\.tif|\\.tiff|\\.svg|\\.wmf|\\.jpe|\\.jpeg|\\.dib|\\.ico|\\.tga|\\.cut|\\.pic)\\b)[^>]*>",
            Pattern.CASE_INSENSITIVE);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptIdAndContent",
                new Object[]{this.getView().getModel().getDataEntityType().getName(), "hintap", this.getView().getModel().getDataEntity()});
        LOG.info("中台提示语返回内容：{}", promptMap);
        for (Map.Entry<Long, String> prompt : promptMap.entrySet()) {
            String value = prompt.getValue();
            if (StringUtils.isEmpty(value)) {
                LOG.info("value is null.");
                continue;
            }
            List<String> imgUrls = getImageSrc(value);
            // Duplicates are dropped first because replace swaps every occurrence, so a repeated
            // address would otherwise be prefixed twice. Example: src img/a.png becomes the domain
            // context URL followed by /img/a.png.
            for (String imgUrl : new LinkedHashSet<>(imgUrls)) {
                String imageFullUrl = UrlService.getDomainContextUrl() + "/" + imgUrl;
                value = value.replace(imgUrl, imageFullUrl);
                prompt.setValue(value);
            }
        }
        LOG.info("替换内容：{}", promptMap);

        Hint hintAp = this.getControl("hintap");
        promptMap.forEach((key, value) -> {
            hintAp.setContent(key, value); //tab页
        });
    }

    /**
     * 获取html字符串中的图片地址，返回列表
     *
     * @param htmlCode html文本
     * @return 图片地址列表
     */
    private List<String> getImageSrc(String htmlCode) {
        List<String> imageSrcList = new ArrayList<>();
        Matcher matcher = PATTERN.matcher(htmlCode);
        String quote = null;
        String src = null;
        while (matcher.find()) {
            quote = matcher.group(1);
            // Without a quote the matched address may run into following text, so only the part
            // before the first whitespace is kept.
            src = (quote == null || quote.trim().length() == 0) ? matcher.group(2).split("\\s+")[0] : matcher.group(2);
            imageSrcList.add(src);
        }
        return imageSrcList;
    }
}
