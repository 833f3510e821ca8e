/*
 * Row checks and ordering for supervision-plan entries grouped by project stage, where a row's
 * stage is the primary key of the reference in the named stage field, or null when unset. The
 * same-stage and move checks test a selection against its neighbours before rows are moved, and
 * sortSpvEntry orders rows by stage sequence.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 监理规划分录帮助类
 */
public class SupervisionEntryHelper {

    /** 移动方向 */
    public enum MoveType {
        UP, DOWN
    }

    /** 选中行是否属于同一项目阶段 */
    public static boolean isSameProjectStage(int[] rows, DynamicObjectCollection entries, String stageField) {
        // An empty or single-row selection counts as same-stage, and rows with no stage match each
        // other.
        Object stageId = null;
        for (int i = 0; i < rows.length; i++) {
            Object id = stageId(entries.get(rows[i]), stageField);
            if (i > 0 && !java.util.Objects.equals(id, stageId)) {
                return false;
            }
            stageId = id;
        }
        return true;
    }

    /** 选中行在其阶段内是否还能上移或下移（不是阶段的首行或末行） */
    public static boolean allowEntriesMove(int[] rows, DynamicObjectCollection entries, String stageField, MoveType moveType) {
        if (rows.length == 0) {
            return false;
        }
        // Sorting a copy leaves the caller's array unchanged; only the top row (up) or the bottom
        // row (down) is checked, e.g. rows {4, 2} moving up test whether row 1 shares row 2's
        // stage.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        int edge = moveType == MoveType.UP ? sorted[0] : sorted[sorted.length - 1];
        int next = moveType == MoveType.UP ? edge - 1 : edge + 1;
        return next >= 0 && next < entries.size()
            && java.util.Objects.equals(stageId(entries.get(next), stageField), stageId(entries.get(edge), stageField));
    }

    /** 按项目阶段的序号排序，同一阶段内保持原顺序 */
    public static List<DynamicObject> sortSpvEntry(String stageField, DynamicObjectCollection entries) {
        List<DynamicObject> sorted = new ArrayList<>(entries);
        // List.sort is stable, so rows with equal seqno keep their order; rows without a stage
        // sort last through Long.MAX_VALUE.
        sorted.sort(Comparator.comparingLong(row -> {
            DynamicObject stage = row.getDynamicObject(stageField);
            return stage == null ? Long.MAX_VALUE : stage.getLong("seqno");
        }));
        return sorted;
    }

    private static Object stageId(DynamicObject row, String stageField) {
        DynamicObject stage = row.getDynamicObject(stageField);
        return stage == null ? null : stage.getPkValue();
    }
}
