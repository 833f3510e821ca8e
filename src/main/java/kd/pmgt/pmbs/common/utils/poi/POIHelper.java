package kd.pmgt.pmbs.common.utils.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/**
 * Excel 导入导出帮助类
 */
public class POIHelper {

    /** 必填列标题前的标记 */
    private static final String MUST_FILL_MARK = "*";

    /**
     * 导出 Excel：首行为标题（必填列加 *），第二行为隐藏的字段标识，其后为数据行；返回文件地址
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] keys,
        List<String> mustFillKeys, JSONArray data) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row title = sheet.createRow(0);
            Row keyRow = sheet.createRow(1);
            for (int i = 0; i < headers.length; i++) {
                title.createCell(i).setCellValue(mustFillKeys.contains(keys[i]) ? MUST_FILL_MARK + headers[i] : headers[i]);
                keyRow.createCell(i).setCellValue(keys[i]);
            }
            keyRow.setZeroHeight(true);
            for (int r = 0; r < data.size(); r++) {
                JSONObject item = data.getJSONObject(r);
                Row row = sheet.createRow(r + 2);
                for (int i = 0; i < keys.length; i++) {
                    String value = item.getString(keys[i]);
                    row.createCell(i).setCellValue(value == null ? "" : value);
                }
            }
            File file = File.createTempFile(fileName, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 字段标识串，导入时与文件第二行的字段标识比对
     */
    public static String stringArrayToHash(String[] keys) {
        return String.join(",", keys);
    }

    /**
     * 读取项目成员 Excel：字段标识须与模板一致，每个数据行为一个按字段标识取值的 JSON 对象
     */
    public static JSONArray importProjTeamExcel(String url, String colHash) {
        JSONArray rows = new JSONArray();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new FileInputStream(url); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row keyRow = sheet.getRow(1);
            String[] keys = colHash.split(",");
            for (int i = 0; i < keys.length; i++) {
                if (keyRow == null || !keys[i].equals(formatter.formatCellValue(keyRow.getCell(i)))) {
                    throw new KDBizException("请检查导入的Excel文件，确保其格式与模板一致。");
                }
            }
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                boolean blank = true;
                for (int i = 0; i < keys.length; i++) {
                    Cell cell = row.getCell(i);
                    String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    blank &= value.isEmpty();
                    item.put(keys[i], value);
                }
                if (!blank) {
                    rows.add(item);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }
}
