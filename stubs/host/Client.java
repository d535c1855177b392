package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.PictureEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * The start: stands in for the browser. Reads commands, one a line, from a script file (the first argument) or
 * standard input, drives the forms as a person would, and prints what the server sent back after each command.
 * Commands act on the current form: the one last opened (a form opened inside a container of another leaves the
 * current one as it is: focus it to act on it), or the parent of the one last closed.
 * <pre>
 * open FORMID [JSON]          open a form on new data, the JSON's keys as custom parameters (whole numbers as long)
 * bill FORMID [PK [VIEW]]     open a bill on new data, or on the stored entity (EDIT, or VIEW)
 * list ENTITY                 open the list of an entity
 * store ENTITY JSON           store an entity: fields by key, entries as arrays of rows, references by pk
 * set KEY[ROW] VALUE          post a field's value back (ROW for a field of an entry, which gets the focus), or
 *                             type the text in a code editor; a VALUE in quotes is a JSON string
 * click KEY                   click a control
 * f7 KEY[ROW]                 click the F7 button of a basedata field: its lookup list opens (pick there, btnok)
 * item TOOLBAR ITEM           click a toolbar item, then run its operation
 * op KEY                      run a form operation
 * row GRID ROW                click a row of an entry grid
 * select GRID [ROW,ROW...]    check these rows of an entry grid or list (the others unchecked)
 * upload PANEL FILE [TYPE]    upload a local file to an attachment panel or a picture field (TYPE: its MIME type)
 * link LIST ROW FIELD         click the hyperlink of a list (or entry grid) cell
 * search FILTER JSON [TEXT]   search in a filter container: the common filter ({"FieldName":[..],"Value":[..]}) and
 *                             the fast search text
 * node TREE NODEID            click a node of a tree view
 * enter SEARCH TEXT           type the text in a search box and press Enter
 * event CONTROL NAME [JSON]   send an event from a custom control
 * confirm OK|Cancel|Yes|No    answer the open confirm box
 * close [JSON]                close the current form, returning the JSON (or text) to its parent first
 * focus PAGEID                make an open form the current one
 * sleep MS                    wait, while the server's background tasks run
 * tab TAB KEY                 select the tab of an open page (KEY its page id), or open a form (KEY its id) in a new
 *                             tab of the current form and select it
 * user USERID                 switch the current user
 * show                        print the current form's values
 * </pre>
 */
public class Client {
    private FormView current;
    /** The newest open form that is not shown inside another. */
    private String lastPageId;

    /** A new start: the stand-in servers run, and the host holds no forms and no data. */
    public Client() {
        LlmServer.start();
        MilvusServer.start();
        Host.reset();
    }

    public static void main(String[] args) throws IOException {
        Client client = new Client();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                args.length > 0 ? new FileInputStream(args[0]) : System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                for (String sent : client.run(line)) {
                    System.out.println("  " + sent);
                }
            }
        }
        System.exit(0);
    }

    public FormView getCurrent() {
        return current;
    }

    /** Runs one command and returns what the server sent back; an error the server raised is sent as such. */
    public List<String> run(String line) {
        int opened = Host.VIEWS.size();
        try {
            execute(line.trim());
        } catch (RuntimeException e) {
            Host.log("error " + e);
        }
        Host.VIEWS.values().forEach(FormView::destory);
        FormView last = null;
        for (FormView view : Host.VIEWS.values()) {
            if (view.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                last = view;
            }
        }
        if (Host.VIEWS.size() > opened && last != null && !last.getPageId().equals(lastPageId)) {
            current = last;
        } else if (current != null && !current.isOpen()) {
            FormView parent = current.getParentView();
            current = parent != null && parent.isOpen() ? parent : last;
        }
        lastPageId = last == null ? null : last.getPageId();
        return Host.takeLog();
    }

    private void execute(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+", 2);
        switch (words[0]) {
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args[0]);
                if (args.length > 1) {
                    JSON.parseObject(args[1]).forEach((name, param) ->
                            parameter.setCustomParam(name, param instanceof Integer ? Long.valueOf((Integer) param) : param));
                }
                Host.open(parameter, null);
                break;
            case "bill":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(args[0]);
                String[] pk = args.length > 1 ? args[1].split("\\s+") : new String[0];
                bill.setPkId(pk.length > 0 ? Long.valueOf(pk[0]) : null);
                bill.setStatus(pk.length > 1 ? OperationStatus.valueOf(pk[1]) : pk.length > 0 ? OperationStatus.EDIT : OperationStatus.ADDNEW);
                Host.open(bill, null);
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(rest);
                Host.open(list, null);
                break;
            case "store":
                DynamicObject object = new DynamicObject(Metadata.get(args[0]).type);
                fill(object, JSON.parseObject(args[1]));
                Store.save(object);
                Host.log(args[0] + " stored " + object.getPkValue());
                break;
            case "set":
                String key = fieldKey(args[0]);
                int row = fieldRow(args[0]);
                Object typed = value(args.length > 1 ? args[1] : "");
                if (current.getControl(key) instanceof CodeEdit) {
                    current.<CodeEdit>getControl(key).input(typed == null ? null : typed.toString());
                } else {
                    current.postBack(key, typed, row);
                }
                break;
            case "f7":
                current.f7(fieldKey(rest), fieldRow(rest));
                break;
            case "click":
                Control control = current.getControl(rest);
                control.click();
                break;
            case "item":
                Toolbar toolbar = current.getControl(args[0]);
                String operation = current.meta.operationOfItem(args[0], args[1]);
                if (toolbar.clickItem(args[1], operation) && !operation.isEmpty()) {
                    current.invokeOperation(operation);
                }
                break;
            case "op":
                current.invokeOperation(rest);
                break;
            case "row":
                EntryGrid grid = current.getControl(args[0]);
                ((DataModel) current.getModel()).focusRow(args[0], Integer.parseInt(args[1]));
                grid.clickRow(Integer.parseInt(args[1]));
                break;
            case "select":
                int[] rows = args.length > 1 ? Arrays.stream(args[1].split(",")).mapToInt(Integer::parseInt).toArray() : new int[0];
                Control checked = current.getControl(args[0]);
                if (checked instanceof BillList) {
                    ((BillList) checked).check(rows);
                } else {
                    ((EntryGrid) checked).check(rows);
                }
                break;
            case "upload":
                String[] file = args[1].split("\\s+");
                Control target = current.getControl(args[0]);
                try {
                    Path path = Paths.get(file[0]);
                    String name = path.getFileName().toString();
                    String type = file.length > 1 ? file[1] : Files.probeContentType(path);
                    if (target instanceof PictureEdit) {
                        ((PictureEdit) target).upload(name, type, Files.readAllBytes(path));
                    } else {
                        ((AttachmentPanel) target).upload(name, type, Files.readAllBytes(path));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "link":
                String[] cell = args[1].split("\\s+");
                if (current.getControl(args[0]) instanceof EntryGrid) {
                    ((EntryGrid) current.getControl(args[0])).clickHyperLink(Integer.parseInt(cell[0]), cell[1]);
                    break;
                }
                BillList billList = current.getControl(args[0]);
                billList.clickHyperLink(Integer.parseInt(cell[0]), cell[1]);
                break;
            case "search":
                String[] search = args[1].split("(?<=})\\s*", 2);
                FilterContainer filter = current.getControl(args[0]);
                Map<String, List<Object>> common = JSON.parseObject(search[0], new TypeReference<Map<String, List<Object>>>() {
                });
                filter.search(common, search.length > 1 ? search[1].trim() : "");
                break;
            case "node":
                TreeView tree = current.getControl(args[0]);
                tree.clickNode(args[1]);
                break;
            case "enter":
                Search box = current.getControl(args[0]);
                box.enter(args.length > 1 ? args[1] : "");
                break;
            case "event":
                String[] event = args[1].split("\\s+", 2);
                current.customEvent(args[0], event[0], event.length > 1 ? event[1] : "");
                break;
            case "confirm":
                current.answerConfirm(MessageBoxResult.valueOf(rest));
                break;
            case "close":
                if (!rest.isEmpty()) {
                    current.returnDataToParent(value(rest));
                }
                current.close();
                break;
            case "focus":
                current = Host.VIEWS.get(rest);
                break;
            case "sleep":
                try {
                    Thread.sleep(Long.parseLong(rest));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "tab":
                Tab tab = current.getControl(args[0]);
                String tabKey = args[1];
                if (Host.view(tabKey) == null) {
                    FormShowParameter page = new FormShowParameter();
                    page.setFormId(tabKey);
                    current.showForm(page);
                    tabKey = page.getPageId();
                }
                tab.select(tabKey);
                break;
            case "user":
                kd.bos.context.RequestContext.get().setCurrUserId(Long.valueOf(rest));
                break;
            case "show":
                show(current.getModel().getDataEntity());
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /** The field of "KEY[ROW]" or "KEY". */
    private static String fieldKey(String text) {
        return text.endsWith("]") ? text.substring(0, text.indexOf('[')) : text;
    }

    /** The row of "KEY[ROW]", or 0 for "KEY". */
    private static int fieldRow(String text) {
        return text.endsWith("]") ? Integer.parseInt(text.substring(text.indexOf('[') + 1, text.length() - 1)) : 0;
    }

    /** Sets the object's fields from the JSON; an array fills the entry of that key with rows. */
    private static void fill(DynamicObject object, JSONObject values) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = new DynamicObject(rows.getDynamicObjectType());
                    fill(entryRow, (JSONObject) row);
                    rows.add(entryRow);
                }
            } else {
                host.Field field = object.getDynamicObjectType().getProperty(key);
                object.set(key, field == null ? value : field.convert(value));
            }
        }
    }

    /** A value typed on the command line: "..." is a JSON string, {...} and [...] JSON, null none, else text. */
    private static Object value(String text) {
        if (text.equals("null")) {
            return null;
        }
        return text.startsWith("\"") || text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text;
    }

    /** Sends the form's values: a line a header field, a line an entry row; a referenced object shows as its id. */
    private void show(DynamicObject data) {
        StringBuilder text = new StringBuilder(current.getFormId() + " values " + current.getPageId());
        for (String key : data.getDynamicObjectType().getFields().keySet()) {
            Object value = data.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int row = 0; row < rows.size(); row++) {
                    JSONObject values = new JSONObject(true);
                    for (String field : rows.get(row).getDynamicObjectType().getFields().keySet()) {
                        values.put(field, shown(rows.get(row).get(field)));
                    }
                    text.append("\n    ").append(key).append('[').append(row).append("] = ").append(values);
                }
            } else {
                text.append("\n    ").append(key).append(" = ").append(JSON.toJSONString(shown(value)));
            }
        }
        Host.log(text.toString());
    }

    private static Object shown(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}
