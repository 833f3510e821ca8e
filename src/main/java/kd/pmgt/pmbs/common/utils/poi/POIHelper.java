package kd.pmgt.pmbs.common.utils.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 导入导出帮助类
 */
public class POIHelper {

    /**
     * 列标识串：导入时按此顺序读取各列
     */
    public static String stringArrayToHash(String[] keys) {
        return String.join(",", keys);
    }

    /**
     * 导出 Excel：首行为表头（必录列以“*”标出），其后每行一条数据；返回文件地址
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] keys, String[] mustFillKeys, JSONArray data) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                head.createCell(i).setCellValue(Arrays.asList(mustFillKeys).contains(keys[i]) ? "*" + headers[i] : headers[i]);
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(r + 1);
                JSONObject rowData = data.getJSONObject(r);
                for (int i = 0; i < keys.length; i++) {
                    row.createCell(i).setCellValue(rowData.getString(keys[i]) == null ? "" : rowData.getString(keys[i]));
                }
            }
            File file = Files.createTempFile(fileName + "_", ".xlsx").toFile();
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            }
            return file.toURI().toString();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 读取项目成员 Excel：首行表头之后的非空行，按列标识转为 JSON
     */
    public static JSONArray importProjTeamExcel(String url, String hash) {
        String[] keys = hash.split(",");
        JSONArray rows = new JSONArray();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject rowData = new JSONObject(new java.util.LinkedHashMap<>());
                boolean blank = true;
                for (int i = 0; row != null && i < keys.length; i++) {
                    Cell cell = row.getCell(i);
                    String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    rowData.put(keys[i], text);
                    blank = blank && text.isEmpty();
                }
                if (!blank) {
                    rows.add(rowData);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    /** 必填列标题前的标记 */
    private static final String MUST_FILL_MARK = "*";
}
