/*
 * Moves tabular data between JSON rows and .xlsx files with Apache POI. Export turns JSON objects
 * into a header row and string rows by a key list, and writeExcel saves them to a temporary file
 * and returns its URI. Import reads that URI back through readExcel and maps each row to JSON by
 * position, using the comma-joined key list that stringArrayToHash builds. Columns are matched by
 * position, so the import keys must be in the same order as the export keys. I/O failures surface
 * as KDBizException with a localized message.
 */
package kd.pmgt.pmbs.common.utils.poi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 导入导出帮助类
 */
public class POIHelper {

    private static final String GROUP = "pmgt-pmbs-common";

    /** 必填列标题前的标记 */
    private static final String MUST_FILL_MARK = "*";

    /**
     * 列标识串：导入时按此顺序读取各列
     */
    public static String stringArrayToHash(String[] keys) {
        // Keys must not contain commas, because importProjTeamExcel splits the joined string on
        // them.
        return String.join(",", keys);
    }

    /**
     * 导出 Excel：首行为表头（必录列以“*”标出），其后每行一条数据；返回文件地址
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] keys, String[] mustFillKeys, JSONArray data) {
        String[] head = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            // Headers and keys are paired by index, so keys must be at least as long as headers.
            // Example: a key listed in mustFillKeys turns the header Name into *Name.
            head[i] = Arrays.asList(mustFillKeys).contains(keys[i]) ? MUST_FILL_MARK + headers[i] : headers[i];
        }
        List<String[]> lines = new ArrayList<>();
        for (int r = 0; r < data.size(); r++) {
            JSONObject rowData = data.getJSONObject(r);
            String[] line = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Keys a row lacks become empty cells rather than null.
                line[i] = rowData.getString(keys[i]) == null ? "" : rowData.getString(keys[i]);
            }
            lines.add(line);
        }
        return writeExcel(fileName, sheetName, head, lines);
    }

    /**
     * 写 Excel 临时文件：首行为表头，其后每行一条数据；返回文件地址（file URI）
     */
    public static String writeExcel(String fileName, String sheetName, String[] head, List<String[]> lines) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            List<String[]> all = new ArrayList<>();
            all.add(head);
            all.addAll(lines);
            for (int r = 0; r < all.size(); r++) {
                Row row = sheet.createRow(r);
                for (int i = 0; i < all.get(r).length; i++) {
                    row.createCell(i).setCellValue(all.get(r)[i]);
                }
            }
            // fileName is only a prefix: createTempFile appends a unique part and the .xlsx
            // suffix, so repeated exports do not overwrite each other.
            File file = Files.createTempFile(fileName + "_", ".xlsx").toFile();
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            }
            // The file stays on disk after the method returns; callers reach it through this URI.
            return file.toURI().toString();
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("Excel 文件生成失败：%s", "POIHelper_0", GROUP), e.getMessage()));
        }
    }

    /**
     * 读取 Excel（文件地址为 file URI）首个工作表的各行（跳过空行），单元格按显示文本取值
     */
    public static List<String[]> readExcel(String url) {
        List<String[]> result = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // The url must be a URI that Paths.get can resolve, such as the file URI that writeExcel
        // returns.
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is inclusive, hence <=. Rows that are absent from the sheet come back
            // null and are skipped, but rows whose cells are all empty are kept.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                // getLastCellNum is one past the last cell and is -1 for a row with no cells,
                // hence the max with zero.
                String[] values = new String[Math.max(0, row.getLastCellNum())];
                for (int i = 0; i < values.length; i++) {
                    // Absent cells format as an empty string; DataFormatter returns the text Excel
                    // would display, so a number shown as 12.00 reads back as 12.00.
                    values[i] = formatter.formatCellValue(row.getCell(i)).trim();
                }
                result.add(values);
            }
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("Excel 文件读取失败：%s", "POIHelper_1", GROUP), e.getMessage()));
        }
        return result;
    }

    /**
     * 读取项目成员 Excel：首行表头之后的非空行，按列标识转为 JSON
     */
    public static JSONArray importProjTeamExcel(String url, String hash) {
        String[] keys = hash.split(",");
        JSONArray rows = new JSONArray();
        List<String[]> lines = readExcel(url);
        // Skips the header row; the min keeps subList valid when the sheet has no rows.
        for (String[] line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            JSONObject rowData = new JSONObject(new java.util.LinkedHashMap<>());
            boolean blank = true;
            for (int i = 0; i < keys.length; i++) {
                // Short rows are padded with empty strings; cells beyond the last key are ignored.
                String text = i < line.length ? line[i] : "";
                rowData.put(keys[i], text);
                blank = blank && text.isEmpty();
            }
            // A row whose mapped cells are all empty is left out.
            if (!blank) {
                rows.add(rowData);
            }
        }
        return rows;
    }
}
