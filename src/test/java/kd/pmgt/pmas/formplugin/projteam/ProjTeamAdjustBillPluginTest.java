/*
 * Exercises the team-adjustment bill of one project's team. The current team is loaded into
 * nowteamentry. Each move-out, role change, manager set or removal, and move-in adds a row to
 * chteamentry, and each outsourced change adds a row to the outsourced entry. Checks refuse
 * duplicates and conflicts with a message. Saving builds the changed teams from the current team
 * plus these rows, and members can also be imported from the exported Excel template, with failed
 * rows sent back as a downloaded file.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ProjTeamAdjustBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * projectId is an Object so that a test can pass null, while orgId and projTeamId are fixed,
     * so every test works on the same team.
     */
    private static FormView open(Object projectId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmas_teamadjust");
        parameter.setCustomParam("projectId", projectId);
        parameter.setCustomParam("orgId", 100L);
        parameter.setCustomParam("projTeamId", 20302L);
        return Host.open(parameter, null);
    }

    /** The team of 20001 with two move-in rows added. */
    private static FormView openWithTwoMoveIns() {
        // Both new rows are switched to move-in, so the member and role checks apply to them.
        FormView view = open("20001");
        view.invokeOperation("addmember");
        view.invokeOperation("addmember");
        view.getModel().setValue("changetype", "IN", 0);
        view.getModel().setValue("changetype", "IN", 1);
        return view;
    }

    /**
     * Renders each entry row as its fields joined by single spaces, with base data shown by its
     * name and other values by toString. A null value prints as "null", so a row with a member set
     * and an empty role reads "name null".
     */
    private static List<String> rows(FormView view, String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                text.append(value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value).append(' ');
            }
            return text.toString().trim();
        }).collect(Collectors.toList());
    }

    @Test
    void recordsAdjustmentsAndRebuildsTheTeamsOnSave() {
        FormView view = open("20001");
        // Row 0 is the current manager, with ischargepre true, and the other two rows are plain
        // members.
        assertEquals(List.of("张三 项目负责人 true 总公司 总公司", "李四 项目成员 false 工程部 总公司", "钱八 项目成员 false 分公司工程部 分公司"),
            rows(view, "nowteamentry", "member", "role", "ischargepre", "entryorg", "entrycompany"));
        assertEquals("工程部", ((DynamicObject) view.getModel().getValue("createorg")).getString("name"));
        // The creating org is filled in and locked.
        assertFalse(view.isEnabled("createorg"));
        // Before saving, the approval attachment is found twice in the attachment table.
        assertEquals(2, QueryServiceHelper.query("bos_attachment", "id", new QFilter[] {new QFilter("name", "=", "团队调整批文.pdf")}).size());

        EntryGrid now = view.getControl("nowteamentry");
        // Rows 1 and 2 are moved out, and moving row 1 out again is refused with a message and
        // adds no row.
        now.selectRows(1, 2);
        view.invokeOperation("memberout");
        now.selectRows(1);
        view.invokeOperation("memberout");
        now.selectRows(0);
        // Set-manager on the row already marked as manager records a remove-manager change.
        view.invokeOperation("setcharger");
        view.invokeOperation("addmember");
        // addmember adds change row 3, and the F7 of that row's member field carries the filter on
        // selectable users.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("chmember")).openF7(3).getFormShowParameter();
        // Querying users with that filter returns exactly these five ids, in this order.
        assertEquals(List.of(10001L, 10002L, 10003L, 10004L, 20012L), QueryServiceHelper.query("bos_user", "id", f7.getListFilterParameter().getQFilters()
            .toArray(new QFilter[0])).stream().map(user -> user.get("id")).collect(Collectors.toList()));
        ((BasedataEdit) view.getControl("chmember")).pick(3, 20012L, 10004L);
        view.getModel().setValue("chrole", "0AB1MEMBER01", 3);
        view.getModel().setValue("chrole", "05KG88CICWSH", 4);
        ((EntryGrid) view.getControl("outnowteamentry")).selectRows(0);
        view.invokeOperation("outmemberout");
        ((EntryGrid) view.getControl("outnowteamentry")).selectRows(1);
        view.invokeOperation("outchangerole");
        view.getModel().setValue("outchroleobj", "05KG88CICWSH", 1);
        view.getModel().setValue("outchpartner", 20401L, 1);
        // The only message is the refusal of the repeated move-out.
        assertEquals(List.of("人员：李四，角色：项目成员。已存在调出。"), view.getMessages());
        // chteamentry holds the five in-house changes in the order they were made, and the
        // outsourced changes are absent from it.
        assertEquals(List.of("李四 OUT", "钱八 OUT", "张三 REMOVECHARGER", "孙九 IN", "赵六 IN"), rows(view, "chteamentry", "chmember", "changetype"));

        // Save succeeds and fills the changed team. The two moved-out members are gone, the former
        // manager keeps its role with the flag cleared, and the two move-ins are added.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("张三 项目负责人 false", "孙九 项目成员 false", "赵六 项目负责人 false"),
            rows(view, "chdteamentry", "chdmember", "chdrole", "ischargechd"));
        // The outsourced changed team holds one row, the member given the new role and partner.
        assertEquals(List.of("外协乙 项目负责人 华建监理有限公司"), rows(view, "outchdteamentry", "outchdmember", "outchdroleobj", "outchdbizpartner"));
        DynamicObject saved = DataStore.load("pmas_teamadjust", view.getModel().getDataEntity().getPkValue());
        // The saved bill is typed ADJUST and stores the three changed-team rows.
        assertEquals("ADJUST", saved.getString("type"));
        assertEquals(3, saved.getDynamicObjectCollection("chdteamentry").size());
        // The saved adjustment holds one attachment in its attachment panel.
        assertEquals(1, AttachmentServiceHelper.getAttachments("pmas_teamadjust", saved.getPkValue(), "attachmentpanel").size());
    }

    @Test
    void memberPickedOnAnEarlierRowGetsItsOwnOrgAndDefaultRole() {
        FormView view = openWithTwoMoveIns();
        // Row 1 is filled before row 0, so the org, company and role lookups must follow the
        // edited row, not the last row.
        view.getModel().setValue("chmember", 10004L, 1);
        view.getModel().setValue("chrole", "0AB1MEMBER01", 1);
        view.getModel().setValue("chmember", 20012L, 0);
        // Marking row 0 as manager turns its change type from IN to IN_SETCHARGER, and its role is
        // filled in without any chrole call.
        view.getModel().setValue("ischargech", true, 0);
        assertEquals(List.of("孙九 分公司 分公司 项目负责人 IN_SETCHARGER", "赵六 分公司工程部 分公司 项目成员 IN"),
            rows(view, "chteamentry", "chmember", "chorg", "chcompany", "chrole", "changetype"));
    }

    @Test
    void exportsTheTemplateAndImportsMembersFromIt() throws Exception {
        // Without a project, the import is refused before any form opens.
        FormView view = open(null);
        view.invokeOperation("importentry");
        assertEquals(List.of("请先选择项目再导入Excel。"), view.getMessages());

        view = open("20001");
        view.invokeOperation("templateexport");
        // The template is downloaded as a file URI, which is turned into a path so the test can
        // read and rewrite it.
        String url = view.getDownloads().get(0);
        Path file = Paths.get(URI.create(url));
        try (InputStream in = Files.newInputStream(file); Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 is the header, and it starts with the required name column.
            assertEquals("*姓名", sheet.getRow(0).getCell(0).getStringCellValue());
            // There are three member rows: one that imports, one naming nobody in the user data,
            // and one for a member and role already in the team.
            String[][] members = {{"孙九", "项目成员", "", "U212", "", "新成员"}, {"无名", "项目成员"}, {"张三", "项目负责人"}};
            for (int r = 0; r < members.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < members[r].length; c++) {
                    row.createCell(c).setCellValue(members[r][c]);
                }
            }
            // The workbook is written back over the downloaded file, so the import reads these
            // rows.
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
        }
        view.invokeOperation("importentry");
        assertEquals("pmbs_projteamimportexcel", view.getShownForms().get(0).getFormId());
        // Closing the import form returns the file's URL to the bill, which then imports from that
        // file.
        view.closeShownForm(view.getShownForms().get(0), url);

        // Only the first sheet row is imported, as a move-in that carries its note.
        assertEquals(List.of("孙九 项目成员 IN 13800020012 新成员 分公司"), rows(view, "chteamentry", "chmember", "chrole", "changetype", "chtelno", "chnote", "chorg"));
        assertEquals("成功导入1条数据，2条数据导入失败，请查看下载的失败文件。", view.getMessages().get(1));
        // The failure file is the second download. Its header stays at row 0, the two failed rows
        // follow in input order, and column 6 holds each reason.
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(view.getDownloads().get(1)))); Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("人员不存在。", sheet.getRow(1).getCell(6).getStringCellValue());
            assertEquals("人员及角色已在团队或调整记录中。", sheet.getRow(2).getCell(6).getStringCellValue());
        }
    }

    /** TM1: a current member's move-in and a second row of one member and role are refused. */
    @Test
    void moveInOfCurrentMemberOrRepeatedPairIsRefused() {
        FormView view = openWithTwoMoveIns();
        // 10002 is already in the current team, so its move-in is refused with a message.
        view.getModel().setValue("chmember", 10002L, 0);
        view.getModel().setValue("chrole", "0AB1MEMBER01", 0);
        view.getModel().setValue("chmember", 20012L, 0);
        view.getModel().setValue("chrole", "0AB1MEMBER01", 0);
        // Row 1 repeats row 0's member and role, so the role is refused and left empty, as the
        // "null" in the second row shows.
        view.getModel().setValue("chmember", 20012L, 1);
        view.getModel().setValue("chrole", "0AB1MEMBER01", 1);
        assertEquals(List.of("人员：李四。角色：项目成员。当前团队已存在，无法新增。", "人员：孙九，角色：项目成员，已存在。"), view.getMessages());
        assertEquals(List.of("孙九 项目成员", "孙九 null"), rows(view, "chteamentry", "chmember", "chrole"));
    }

    /** TM1: a role change of a member also moved out names the role he had. */
    @Test
    void roleChangeOfMemberMovedOutNamesPreviousRole() {
        FormView view = open("20001");
        ((EntryGrid) view.getControl("nowteamentry")).selectRows(1);
        view.invokeOperation("changrole");
        view.invokeOperation("addmember");
        // Row 1 moves the same member out with that previous role.
        view.getModel().setValue("changetype", "OUT", 1);
        view.getModel().setValue("chmember", view.getModel().getValue("chmember", 0), 1);
        view.getModel().setValue("chrole", view.getModel().getValue("prerole", 0), 1);
        // Changing row 0's role is now refused, because this member and previous role already have
        // a move-out.
        view.getModel().setValue("chrole", "05KG88CICWSH", 0);
        assertEquals(List.of("人员：李四，角色：项目成员，已存在调出类型，无法调整。"), view.getMessages());
    }

    /** TM1: with no manager before, a second set-manager is refused while one is pending. */
    @Test
    void secondSetManagerIsRefusedWithoutCurrentManager() {
        FormView view = open("20001");
        // Clearing the flag on row 0 leaves the team with no manager before any change is made.
        view.getModel().setValue("ischargepre", false, 0);
        EntryGrid now = view.getControl("nowteamentry");
        now.selectRows(1);
        view.invokeOperation("setcharger");
        now.selectRows(2);
        // The second set-manager is refused while the first is pending, so only one change row
        // exists.
        view.invokeOperation("setcharger");
        assertEquals(List.of("先取消当前项目管理员，再进行“设为项目管理员”操作。"), view.getMessages());
        assertEquals(List.of("李四 SETCHARGER"), rows(view, "chteamentry", "chmember", "changetype"));
    }
}
