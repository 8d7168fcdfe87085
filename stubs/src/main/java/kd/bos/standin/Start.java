/*
 * The start: does the platform's part and no more. Loads a data file into the store, opens one form
 * by its id (its plug-ins come from the metadata), applies the user actions given, in order, and
 * prints what the user sees after each.
 *
 *   Start <data.json[,more.json]> <formId | formId#pk | list:entityId> [action ...]
 *   actions: set:key=value  set:key#row=value (not on a field a plug-in disabled, nor f7:)  click:key  op:operationKey  answer:Yes|No|OK|Cancel
 *            select:pk,pk  f7:key[#row]  child  pick:pk,pk (rows the open lookup lists)  close[:json | :number (a Long) | :yyyy-MM-dd (a date)]
 *            (a JSON object becomes the class the form's metadata names under form.returns)
 *            embed:formId[#pk] (a page embedded in the one open)  host:key=value (a field of the host page)
 *            (a value [1,2] sets a multi-basedata field)  item:toolbar/item  link:field#pk[#entrypk] (in a list)
 *            tree:nodeId  search:text (in a tree list)  import:file.xlsx[#import|delete[#template]]  export:file.xlsx (in a list)
 *            child:formId (the last child of that form)  tab:tabKey=pageKey  hyperlink:entry/field#row (an entry grid's link)
 *            template:file.xlsx  upload:file.xlsx (in an entry-grid import start page)
 *            text:key=text (type into a code or rich text editor)  text:key (print what a code editor shows)
 *            listbox:key=itemId  event:key/name[/args] (a custom control's event)
 *            filter:field=value|!=value|=[a,b]|!=[a,b] (a filter-panel condition of a list: =, !=, in, not in; it replaces a fast filter's default)
 *            entryimport:entry#file.xlsx (import a bill's entry rows)
 *            row:pk,pk (a click on list rows)  dblclick:pk (a double-click on a list row; a lookup picks it)
 *            filterf7:field  columnf7:field (the rows a filter panel's or a filter column's lookup offers)
 *            detail:key (a lookup field's "view detail")  addrow:entry  delrow:entry#row
 *            paste:entry/field#row=value;field#row=value (cells pasted into a grid)
 *            attach:panel=file,file  detach:panel=name (attachments uploaded into or removed from a panel)
 *            task:taskId (a click on a background task)  effect:entity=versionId,versionId (the version-effect task)
 *            tplfile:file.xlsx[#template] (a list's import template, or an HR import template by number: its columns and drop-downs)
 *   The form may be "form[#pk]?key=value&..." (custom parameters; _app=appId and _status=VIEW set the app and status).
 *   A dialog that closes itself hands the run back to its opener; a business error of a plug-in is shown as an error message
 *   (while the page opens too: then it does not open; while a list lists its rows: the list shows none).
 */
package kd.bos.standin;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        for (String data : args[0].split(",")) {
            Store.loadFile(Paths.get(data));
        }
        String form = args[1];
        Client c;
        try {
            c = form.contains("?") ? Client.open(withParams(form))
                : form.startsWith("list:") ? Client.openList(form.substring(5))
                : form.contains("#") ? Client.open(form.split("#")[0], Long.valueOf(form.split("#")[1])) : Client.open(form);
        } catch (kd.bos.exception.KDBizException e) {
            // a business error of a plug-in while the page opens is shown as an error message; the page does not open
            System.out.println("== open " + form + "\n  > error: " + e.getMessage() + "\n(not opened)");
            return;
        }
        System.out.println("== open " + form + "\n" + c.show());
        for (int i = 2; i < args.length; i++) {
            int printed = Store.load("bos_printjob").size();
            kd.bos.form.operate.FormOperate.invoked = new java.util.ArrayList<>();
            try {
                c = act(c, args[i]);
            } catch (kd.bos.exception.KDBizException e) {
                // the platform shows a business error of a plug-in as an error message; the page stays
                c.view().getMessages().add("error: " + e.getMessage());
            }
            // what the print plug-ins handed to the print engine (it has no renderer)
            Store.load("bos_printjob").stream().skip(printed).forEach(j -> System.out.println("printed " + j.get("formid") + "#" + j.get("pkid")
                + " on printer " + j.get("printer") + ": rows " + j.get("rows") + ", hidden " + j.get("hidden")));
            // the variables the operations of the action run with, as plug-ins set them
            kd.bos.form.operate.FormOperate.invoked.stream().filter(op -> !op.getOption().getVariables().isEmpty())
                .forEach(op -> System.out.println("operation " + op.getOperateKey() + " runs with " + new java.util.TreeMap<>(op.getOption().getVariables())));
            // a dialog that closed itself hands its data and the page back to the one that opened it
            while (c != null && c.view().isClosed()) {
                if (c.view().getReturnData() != null) {
                    System.out.println(c.view().getFormShowParameter().getFormId() + " returned: " + JSON.toJSONString(c.view().getReturnData()));
                }
                c = c.parent();
            }
            System.out.println("== " + args[i] + "\n" + (c == null ? "(closed)" : c.show()));
            if (c == null) {
                return;
            }
        }
    }

    private static Client act(Client c, String action) throws Exception {
        String[] a = action.split(":", 2);
        String arg = a.length > 1 ? a[1] : "";
        String field = arg.split("[=#]")[0];
        String[] input = arg.split("=")[0].split("#");
        if (("set".equals(a[0]) || "f7".equals(a[0])) && (!c.enabled(field) || input.length > 1 && c.locked(field, Integer.parseInt(input[1])))) {
            // a field a plug-in disabled, or a cell it locked, takes no input
            System.out.println(field + " is locked: no input");
            return c;
        }
        switch (a[0]) {
            case "set":
                String[] kv = arg.split("=", 2);
                Object value = value(kv[1]);
                if (kv[0].contains("#")) {
                    c.set(kv[0].split("#")[0], Integer.parseInt(kv[0].split("#")[1]), value);
                } else {
                    c.set(kv[0], value);
                }
                break;
            case "click": c.click(arg); break;
            case "op": c.op(arg); break;
            case "answer":
                if (c.view().openQuestions() == 0) {
                    System.out.println("no question is open");
                } else {
                    c.answer(MessageBoxResult.valueOf(arg));
                }
                break;
            case "select": c.select((Object[]) ids(arg)); break;
            case "f7":
                // a lookup a plug-in cancels leaves the page (with the plug-in's tip) open
                Client lookup = c.f7(arg.split("#")[0], arg.contains("#") ? Integer.parseInt(arg.split("#")[1]) : 0);
                c = lookup == null ? c : lookup;
                break;
            case "child":
                Client child = arg.isEmpty() ? c.child() : c.child(arg);
                if (child == null) {
                    System.out.println("no child form is open");
                } else {
                    c = child;
                }
                break;
            case "pick":
                Client from = c.view() instanceof ListView ? c : c.child();
                List<Object> notOffered = from != null && from.view() instanceof ListView ? new java.util.ArrayList<>(List.of(ids(arg))) : List.of();
                if (!notOffered.isEmpty()) {
                    notOffered.removeAll(ids(from.listRows()));
                }
                if (from == null) {
                    System.out.println("no lookup is open");
                } else if (!notOffered.isEmpty()) {
                    // the user picks only among the rows the lookup lists
                    System.out.println("the lookup does not offer " + notOffered + "; nothing is picked");
                    c = from;
                } else {
                    c = from.pick((Object[]) ids(arg));
                }
                break;
            case "close":
                // a JSON object becomes the class the form's metadata says it hands back (form.returns), if it names one
                String returns = Meta.form(c.view().getFormShowParameter().getFormId(), "form").getString("returns");
                c = c.close(arg.isEmpty() ? null : arg.matches("\\d{4}-\\d{2}-\\d{2}") ? Store.toDate(arg) : arg.matches("-?\\d+") ? (Object) Long.valueOf(arg)
                    : arg.startsWith("{") && !arg.startsWith("{\"") && !"{}".equals(arg) ? arg : returns != null && arg.startsWith("{") ? JSON.parseObject(arg, Class.forName(returns)) : JSON.parse(arg));
                break;
            case "embed": c = c.embed(arg.split("#")[0], arg.contains("#") ? Long.valueOf(arg.split("#")[1]) : null); break;
            case "host":
                String[] hv = arg.split("=", 2);
                c.hostSet(hv[0], "null".equals(hv[1]) ? null : hv[1].matches("-?\\d+") ? (Object) Long.valueOf(hv[1]) : hv[1]);
                break;
            case "item": c.item(arg.split("/")[0], arg.split("/")[1], null); break;
            case "link":
                String[] l = arg.split("#");
                c.link(l[0], Long.valueOf(l[1]), l.length > 2 ? Long.valueOf(l[2]) : null);
                break;
            case "tree":
                if (c.treeClick(arg) == null) {
                    System.out.println("no node " + arg + " in the tree");
                }
                break;
            case "tick": ((kd.bos.form.control.ProgressBar) c.view().getControl(arg)).tick(); break;
            case "grid": ((kd.bos.form.control.EntryGrid) c.view().getControl(arg.split("=")[0])).selectRows(Integer.parseInt(arg.split("=")[1])); break;
            case "search": c.search(arg); break;
            case "import":
                String[] im = arg.split("#");
                System.out.println("import log: " + (Import.isHr(((ListView) c.view()).getBillFormId())
                    ? c.importHr(Paths.get(im[0]), im.length > 1 ? im[1] : "import", im.length > 2 ? im[2] : null) : c.importFile(Paths.get(arg))));
                break;
            case "export": System.out.println("exported: " + c.export(Paths.get(arg))); break;
            case "tab": ((kd.bos.form.container.Tab) c.view().getControl(arg.split("=")[0])).activeTab(arg.split("=")[1]); break;
            case "hyperlink": c.hyperlink(arg.split("/")[0], arg.split("/")[1].split("#")[0], Integer.parseInt(arg.split("#")[1])); break;
            case "template": System.out.println("template: " + kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(c.view(), Paths.get(arg)).getTemplateFileName()); break;
            case "upload": System.out.println("upload errors: " + kd.swc.hsbp.formplugin.imports.EntryImport.upload(c.view(), Paths.get(arg)).getLogCache()); break;
            case "text":
                if (arg.contains("=")) {
                    c.text(arg.split("=", 2)[0], arg.split("=", 2)[1]);
                } else {
                    System.out.println(arg + ": " + c.text(arg));
                }
                break;
            case "listbox": c.listbox(arg.split("=")[0], arg.split("=")[1]); break;
            case "filter":
                // field=v, field!=v, field=[a,b] (in), field!=[a,b] (not in)
                String[] cond = arg.split("!?=", 2);
                boolean not = arg.charAt(cond[0].length()) == '!';
                boolean many = cond[1].startsWith("[");
                c.filter(cond[0], many ? (not ? "not in" : "in") : not ? "!=" : "=", many ? java.util.Arrays.asList(cond[1].substring(1, cond[1].length() - 1).split(",")) : cond[1]);
                break;
            case "event": c.event(arg.split("/")[0], arg.split("/")[1], arg.split("/", 3).length > 2 ? arg.split("/", 3)[2] : null); break;
            case "entryimport": System.out.println("import errors: " + EntryImport.run(c.view(), arg.split("#")[0], Paths.get(arg.split("#")[1])).errors()); break;
            case "row": c.list().rowClick((Object[]) ids(arg)); break;
            case "dblclick": c = c.doubleClick(Long.valueOf(arg)); break;
            case "filterf7": System.out.println("lookup rows: " + ids(c.list().filterPanelLookup(arg))); break;
            case "columnf7": System.out.println("lookup rows: " + ids(c.list().filterColumnLookup(arg))); break;
            case "detail": c.view().f7ViewDetail(arg); break;
            case "addrow":
                if (entryOp(c, "newentry " + arg) != null) {
                    c.op(entryOp(c, "newentry " + arg));
                } else {
                    c.addRow(arg);
                }
                break;
            case "delrow":
                String entry = arg.split("#")[0];
                int row = Integer.parseInt(arg.split("#")[1]);
                if (entryOp(c, "deleteentry " + entry) != null) {
                    // the user selects the row in the grid, then deletes the selected rows
                    ((kd.bos.form.control.EntryGrid) c.view().getControl(entry)).selectRows(row);
                    c.op(entryOp(c, "deleteentry " + entry));
                } else {
                    c.deleteRow(entry, row);
                }
                break;
            case "paste":
                Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> cells = new java.util.LinkedHashMap<>();
                for (String cell : arg.split("/", 2)[1].split(";")) {
                    String[] fv = cell.split("=", 2);
                    cells.computeIfAbsent(fv[0].split("#")[0], k -> new java.util.ArrayList<>())
                        .add(new kd.bos.dataentity.Tuple<>(Integer.valueOf(fv[0].split("#")[1]), fv[1].matches("\\d{4}-\\d{2}-\\d{2}") ? Store.toDate(fv[1]) : value(fv[1])));
                }
                ((kd.bos.form.control.EntryGrid) c.view().getControl(arg.split("/")[0])).setRowData(cells);
                break;
            case "attach":
                String[] files = arg.split("=", 2)[1].split(",");
                java.nio.file.Path[] paths = new java.nio.file.Path[files.length];
                for (int f = 0; f < files.length; f++) {
                    paths[f] = Paths.get(files[f]);
                }
                System.out.println("attachments: " + c.attach(arg.split("=")[0], paths).attachments(arg.split("=")[0]));
                break;
            case "detach": System.out.println("attachments: " + c.detach(arg.split("=")[0], arg.split("=", 2)[1]).attachments(arg.split("=")[0])); break;
            case "task":
                // the platform's background-task list runs the task's click handler (its record's "clickclassname")
                // (one handler of a class for the list, which remembers the progress form it opened)
                String handler = kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().getTask(arg).getString("clickclassname");
                if (!TASK_CLICKS.containsKey(handler)) {
                    TASK_CLICKS.put(handler, (kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick) Class.forName(handler).getDeclaredConstructor().newInstance());
                }
                TASK_CLICKS.get(handler).click(c.view(), arg);
                break;
            case "effect":
                if (ids(arg.split("=", 2)[1]).length == 0) {
                    System.out.println("no version ids to make effective");
                    break;
                }
                kd.hr.hbp.business.service.history.task.HisVersionEffectTask.run(arg.split("=")[0], (Object[]) ids(arg.split("=")[1]));
                System.out.println("licence recounts of persons: " + kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper.UPDATE_REQUESTS);
                break;
            case "tplfile":
                String[] tf = arg.split("#");
                java.nio.file.Path tpl = tf.length > 1 ? Import.templateHr(c.list().getBillFormId(), Paths.get(tf[0]), tf[1])
                    : Import.template(c.list().getBillFormId(), Paths.get(tf[0]));
                try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(tpl))) {
                    org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
                    sheet.getRow(0).forEach(cell -> System.out.print("template column: " + cell + "\n"));
                    sheet.getDataValidations().forEach(v -> System.out.println("drop-down of column " + v.getRegions().getCellRangeAddress(0).getFirstColumn()
                        + ": " + java.util.Arrays.toString(v.getValidationConstraint().getExplicitListValues())));
                }
                break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
        return c;
    }

    private static final Map<String, kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick> TASK_CLICKS = new java.util.HashMap<>();

    /** The operation the grid's add or delete row button runs (an "ops" entry of that kind, such as "newentry entryentity"), or null. */
    private static String entryOp(Client c, String kind) {
        com.alibaba.fastjson.JSONObject ops = (c.view() instanceof ListView ? Meta.form(c.list().getBillFormId(), "list")
            : Meta.form(c.view().getFormShowParameter().getFormId(), "form")).getJSONObject("ops");
        return ops == null ? null : ops.keySet().stream().filter(k -> kind.equals(ops.getString(k))).findFirst().orElse(null);
    }

    /** A value as the user types it: null, a JSON list (a multi-basedata field), a number (a Long) or text. */
    private static Object value(String v) {
        return "null".equals(v) ? null : v.startsWith("[") ? JSON.parseArray(v) : v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v;
    }

    private static java.util.List<Object> ids(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        rows.forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    private static Long[] ids(String list) {
        String[] parts = list.isEmpty() ? new String[0] : list.split(",");
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.valueOf(parts[i].trim());
        }
        return ids;
    }


    /**
     * "form[#pk]?key=value&..." (or "list:entity?..."): a form (a stored record) opened with custom parameters; values are
     * text ('quoted' to keep true/false/[..] as text), numbers when written 101L, true/false, or JSON lists and maps; _app=appId and _status=VIEW|EDIT|ADDNEW are
     * the app and status it opens in.
     */
    private static kd.bos.form.FormShowParameter withParams(String form) {
        String[] parts = form.split("\\?", 2);
        kd.bos.form.FormShowParameter p;
        if (parts[0].startsWith("list:")) {
            kd.bos.list.ListShowParameter lp = new kd.bos.list.ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(parts[0].substring(5));
            p = lp;
        } else if (parts[0].contains("#")) {
            kd.bos.bill.BillShowParameter bp = new kd.bos.bill.BillShowParameter();
            bp.setFormId(parts[0].split("#")[0]);
            bp.setPkId(Long.valueOf(parts[0].split("#")[1]));
            bp.setStatus(kd.bos.bill.OperationStatus.EDIT);
            p = bp;
        } else {
            p = new kd.bos.form.FormShowParameter();
            p.setFormId(parts[0]);
        }
        for (String kv : parts[1].split("&")) {
            String[] pair = kv.split("=", 2);
            String v = pair[1];
            if ("_app".equals(pair[0])) {
                p.setAppId(v);
            } else if ("_status".equals(pair[0])) {
                p.setStatus(kd.bos.bill.OperationStatus.valueOf(v));
            } else {
                p.setCustomParam(pair[0], v.matches("'.*'") ? v.substring(1, v.length() - 1) : v.matches("-?\\d+L") ? (Object) Long.valueOf(v.replace("L", ""))
                    : v.matches("true|false") ? (Object) Boolean.valueOf(v) : v.startsWith("[") || v.startsWith("{") ? JSON.parse(v) : v);
            }
        }
        return p;
    }
}
