/*
 * Adapts a list of InfoEntry records to a Swing table, one row per entry and one column per
 * ColumnInfo registered in the constructor. Column order, value class and editability all come
 * from columnInfos, and nameMap turns a column name into its index, so getValueAt and setValueAt
 * dispatch by name rather than by fixed numbers. Enum fields are shown as their toString text,
 * getComboBox supplies those same strings as editor choices, and setValueAt parses the chosen text
 * back with valueOf. setEntries replaces the whole list and rebuilds entryIdPosMap, while addEntry
 * appends one row; each fires the matching table event.
 */
package com.evrovan.web.selector.infolib.gui;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoEntry.LevelNeg;
import com.evrovan.web.selector.infolib.InfoEntry.LevelPos;
import com.evrovan.web.selector.infolib.InfoEntry.LocalCacheType;
import com.evrovan.web.selector.infolib.InfoEntry.SortType;
import com.evrovan.web.selector.infolib.InfoEntry.UpdateType;
import com.evrovan.web.selector.infolib.InfoEntry.UrlTypeMajor;
import com.evrovan.web.selector.infolib.InfoEntry.UrlTypeMinor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

public class InfoEntryTableModel extends AbstractTableModel{
    // column names
    static final String COLNAME_DEL = "Del";
    /**
     * Names serve both as table headers and as keys into nameMap, so each must be unique; a
     * repeated name would keep only its last index in nameMap.
     */
    static final String COLNAME_ID = "ID";
    static final String COLNAME_HOST = "Host";
    static final String COLNAME_PAT = "Pat";
    static final String COLNAME_CLICK = "Click";
    static final String COLNAME_VIEW = "View";
    static final String COLNAME_INDEX = "Index";
    static final String COLNAME_OLD_SUCC = "OLD_SUCC";
    static final String COLNAME_OLD_FAIL = "OLD_FAIL";
    static final String COLNAME_OLD_FILT = "OLD_FILT";
    
    static final String COLNAME_OLD_DELE_SUCC = "OLD_DELE_SUCC";
    static final String COLNAME_OLD_DELE_FAIL = "OLD_DELE_FAIL";
    static final String COLNAME_OLD_DELE_FILT = "OLD_DELE_FILT";
    static final String COLNAME_VALUE = "VALUE";
    static final String COLNAME_TYPE_MINOR = "TypeMinor";
    static final String COLNAME_TYPE_MAJOR = "TypeMajor";
    static final String COLNAME_LEVEL_POS = "LevelPos";
    
    static final String COLNAME_LEVEL_NEG = "LevelNeg";
    static final String COLNAME_LOCAL_TYPE = "LocalType";
    static final String COLNAME_UPDATE_TYPE = "UpdateType";
    static final String COLNAME_SORT_TYPE = "SortType";
    static final String COLNAME_BIG_SITE = "BigSite";
    static final String COLNAME_MANUAL = "Manual";
    static final String COLNAME_COMMENT = "Comment";
    
    /**
     * Per-column metadata: the header name, the value class JTable uses to pick renderers and
     * editors, and whether cells in the column may be edited.
     */
    class ColumnInfo{
        ColumnInfo(String name, Class<?> c, Boolean editable){
            name_ = name;
            class_ = c;
            editable_ = editable;
        }

        String name_;
        Class<?> class_;
        /**
         * Boxed, so isCellEditable unboxes it and a null would throw NullPointerException; every
         * column added in the constructor passes a non-null value.
         */
        Boolean editable_;
    };
    
    /**
     * Position in this list is the column index, so changing the order of the add calls in the
     * constructor reorders the table columns.
     */
    ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
    
    private ArrayList<InfoEntry> entries = new ArrayList<InfoEntry>();
    
    // column name -> index
    HashMap<String, Integer> nameMap = new HashMap<String, Integer>();
    
    // id -> position in table model
    TreeMap<Integer, Integer> entryIdPosMap = new TreeMap<Integer, Integer>();
    
    private static final long serialVersionUID = 6104481580978953722L;

    public InfoEntryTableModel() {
        super();
        
        columnInfos.add(new ColumnInfo(COLNAME_DEL, Boolean.class, (Boolean)true));
        columnInfos.add(new ColumnInfo(COLNAME_ID,  Integer.class, false));
        columnInfos.add(new ColumnInfo(COLNAME_HOST, String.class, false));
        columnInfos.add(new ColumnInfo(COLNAME_PAT, String.class, false));
        columnInfos.add(new ColumnInfo(COLNAME_CLICK, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_VIEW,  Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_INDEX,  Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_SUCC, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_FAIL, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_FILT, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_DELE_SUCC, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_DELE_FAIL, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_OLD_DELE_FILT, Integer.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_VALUE,  Double.class, false));
        columnInfos.add(new ColumnInfo(COLNAME_TYPE_MINOR,  UrlTypeMinor.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_TYPE_MAJOR,  UrlTypeMajor.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_LEVEL_POS,  LevelPos.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_LEVEL_NEG,  LevelNeg.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_LOCAL_TYPE,  LocalCacheType.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_UPDATE_TYPE,  UpdateType.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_SORT_TYPE,  SortType.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_BIG_SITE,  Short.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_MANUAL,  Boolean.class, true));
        columnInfos.add(new ColumnInfo(COLNAME_COMMENT, String.class, true));
        
        // Filled after all columns are added, so each name maps to its final index.
        for (int i = 0; i < columnInfos.size(); ++ i)
            nameMap.put(columnInfos.get(i).name_, i);        
    }

    @Override
    public String getColumnName(int column) {
        return columnInfos.get(column).name_;
    }

    @Override
    public int findColumn(String columnName) {
        // A linear scan by name that gives -1 for an unknown name; for known names nameMap gives
        // the same index without scanning.
        for (int i = 0; i < columnInfos.size(); ++ i)
            if (columnInfos.get(i).name_.equals(columnName))
                return i;
        return -1;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnInfos.get(columnIndex).class_;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability depends only on the column, so every row of a column behaves the same.
        return columnInfos.get(columnIndex).editable_;
    }

    /**
     * Enum columns receive the string chosen in the combo box, and valueOf turns it back into a
     * constant; it throws IllegalArgumentException when the text is not a constant name of that
     * enum. A column without a branch below leaves the entry unchanged and fires no event.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        InfoEntry entry = entries.get(rowIndex);
        
        // Each comparison unboxes the Integer from nameMap; a name absent from the map would throw
        // NullPointerException, and every COLNAME tested here is registered in the constructor.
        if (columnIndex == nameMap.get(COLNAME_DEL))
            entry.delete = (Boolean)aValue;
        else if (columnIndex == nameMap.get(COLNAME_TYPE_MINOR))
            entry.url_type_minor = UrlTypeMinor.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_TYPE_MAJOR))
            entry.url_type_major = UrlTypeMajor.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_LEVEL_POS))
            entry.level_pos = LevelPos.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_LEVEL_NEG))
            entry.level_neg = LevelNeg.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_LOCAL_TYPE))
            entry.local_cache_type = LocalCacheType.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_UPDATE_TYPE))
            entry.update_type = UpdateType.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_SORT_TYPE))
            entry.sort_type = SortType.valueOf((String)aValue);
        else if (columnIndex == nameMap.get(COLNAME_BIG_SITE))
            entry.bigsite = (Short)aValue;
        else if (columnIndex == nameMap.get(COLNAME_MANUAL))
            entry.manual = (Boolean)aValue;
        else if (columnIndex == nameMap.get(COLNAME_COMMENT))
            entry.comment = (String)aValue;
        else
            return;
        
        // Reached only after a field was stored, so listeners refresh just this one row.
        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public int getColumnCount() {
        return columnInfos.size();
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    /**
     * Enum fields are returned as strings so they match the combo box items, and a null enum field
     * would throw NullPointerException on toString. Columns without a branch, such as the counters
     * and VALUE, yield null.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == nameMap.get(COLNAME_DEL))
            return entries.get(rowIndex).delete;
        if (columnIndex == nameMap.get(COLNAME_ID))
            return entries.get(rowIndex).id;
        if (columnIndex == nameMap.get(COLNAME_HOST))
            return entries.get(rowIndex).host;
        if (columnIndex == nameMap.get(COLNAME_PAT))
            return entries.get(rowIndex).pat;
        if (columnIndex == nameMap.get(COLNAME_TYPE_MINOR))
            return entries.get(rowIndex).url_type_minor.toString();
        if (columnIndex == nameMap.get(COLNAME_TYPE_MAJOR))
            return entries.get(rowIndex).url_type_major.toString();
        if (columnIndex == nameMap.get(COLNAME_LEVEL_POS))
            return entries.get(rowIndex).level_pos.toString();
        if (columnIndex == nameMap.get(COLNAME_LEVEL_NEG))
            return entries.get(rowIndex).level_neg.toString();
        if (columnIndex == nameMap.get(COLNAME_LOCAL_TYPE))
            return entries.get(rowIndex).local_cache_type.toString();
        if (columnIndex == nameMap.get(COLNAME_UPDATE_TYPE))
            return entries.get(rowIndex).update_type.toString();
        if (columnIndex == nameMap.get(COLNAME_SORT_TYPE))
            return entries.get(rowIndex).sort_type.toString();
        if (columnIndex == nameMap.get(COLNAME_BIG_SITE))
            return entries.get(rowIndex).bigsite;
        if (columnIndex == nameMap.get(COLNAME_MANUAL))
            return entries.get(rowIndex).manual;
        if (columnIndex == nameMap.get(COLNAME_COMMENT))
            return entries.get(rowIndex).comment;
        
        return null;
    }
    
    /**
     * Appends at the end; the row index for the event is taken after the add, so it is the new
     * last row.
     */
    public void addEntry(InfoEntry entry){
        entries.add(entry);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }
    
    public InfoEntry getEntry(int idx){
        return entries.get(idx);
    }
    
    /**
     * The parameter shadows the field: its contents are copied into the model's own list, and the
     * loop reads the argument, which has the same order. With ids 7 and 3 given in that order,
     * entryIdPosMap becomes {3=1, 7=0}; if an id repeats, its later position wins.
     */
    public void setEntries(ArrayList<InfoEntry> entries){
        this.entries.clear();
        this.entries.addAll(entries);
        entryIdPosMap.clear();
        for (int i = 0; i < entries.size(); ++ i)
            entryIdPosMap.put(entries.get(i).id, i);
        // One full-change event, because rows may have been both removed and added.
        fireTableDataChanged();
    }
    
    /**
     * Returns the model's own list rather than a copy, so changes made through it fire no table
     * events.
     */
    public ArrayList<InfoEntry> getEntries(){
        return entries;
    }
    
    /**
     * Any non-enum column gets an empty combo box.
     */
    public JComboBox getComboBox(int columnIndex){
        // A new box is built on each call and filled in enum declaration order with each
        // constant's toString text, the same form getValueAt returns and setValueAt parses back.
        JComboBox comboBox = new JComboBox();

        if (columnIndex == nameMap.get(COLNAME_TYPE_MINOR)){
            for (UrlTypeMinor utm : UrlTypeMinor.values())
                comboBox.addItem(utm.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_TYPE_MAJOR)){
            for (UrlTypeMajor utm : UrlTypeMajor.values())
                comboBox.addItem(utm.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_LEVEL_POS)){
            for (LevelPos lp : LevelPos.values())
                comboBox.addItem(lp.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_LEVEL_NEG)){
            for (LevelNeg ln : LevelNeg.values())
                comboBox.addItem(ln.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_LOCAL_TYPE)){
            for (LocalCacheType lct : LocalCacheType.values())
                comboBox.addItem(lct.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_UPDATE_TYPE)){
            for (UpdateType ut : UpdateType.values())
                comboBox.addItem(ut.toString());
        }
        else if (columnIndex == nameMap.get(COLNAME_SORT_TYPE)){
            for (SortType st : SortType.values())
                comboBox.addItem(st.toString());
        }

        return comboBox;
    }
}
