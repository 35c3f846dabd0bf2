package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface CursorSource extends DataSource, GroupResultSet {
	void undo(PendingChange a0);
	long nextRecordNo();
	void addChange(int a0, ChangeRecord a1);
	void loadRow(long a0, Row a1);
	int getEventType();
}
