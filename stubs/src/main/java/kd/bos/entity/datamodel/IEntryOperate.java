/* Stand-in for the host platform: row operations of a model's entries. */
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void moveEntryRowsUp(String entryKey, int[] rowIndexs);

    void moveEntryRowsDown(String entryKey, int[] rowIndexs);
}
