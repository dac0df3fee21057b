/*
 * Builds the editor from the entry file: the constructor reads the non-blank lines as UTF-8,
 * builds the library from them, gives the same entries to the table model and wires the two
 * buttons. The dialog calls back into addCommitButtonAction or addCancelButtonAction through its
 * infolibPanel field. The library and the model are shared state: a commit rebuilds a trial
 * library from copies of every entry plus the new ones, and only when that build succeeds does it
 * replace the library and add the entries to the model. save writes from the model alone.
 */
package com.evrovan.web.selector.infolib.gui;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The info library editor: a table of the library's entries (id, host, pattern and their types)
 * over an InfoLibrary built from an entry file of "id TAB host TAB pattern" lines. ADD opens the
 * AddDialog, whose patterns become new entries when the library still builds with them; SAVE
 * writes the entries not marked Del back to the file.
 */
public class InfolibPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Read once by the constructor and overwritten in full by save.
     */
    final File file;
    final InfoEntryTableModel model = new InfoEntryTableModel();
    final JTable table = new JTable(model);
    final AddDialog addDialog = new AddDialog();
    InfoLibrary library = new InfoLibrary();

    public InfolibPanel(File file) throws IOException {
        super(new BorderLayout());
        this.file = file;
        ArrayList<InfoEntry> entries = new ArrayList<InfoEntry>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0)
                entries.add(new InfoEntry(line));
        }
        reader.close();
        // A RuntimeException from this build propagates out of the constructor, so main fails
        // before any window opens.
        library.buildFromEntries(entries);
        model.setEntries(entries);

        for (int i = 0; i < model.getColumnCount(); ++i) {
            // Enum-typed columns get a combo-box editor from the model, so their cells take only
            // the enum's constants.
            if (model.getColumnClass(i).isEnum())
                table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(model.getComboBox(i)));
        }
        add(new JScrollPane(table), BorderLayout.CENTER);

        // The dialog's commit and cancel actions reach this panel through this field.
        addDialog.infolibPanel = this;
        JButton addButton = new JButton("ADD");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addDialog.setVisible(true);
            }
        });
        JButton saveButton = new JButton("SAVE");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    save();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(InfolibPanel.this, ex.toString());
                }
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addButton);
        buttons.add(saveButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Adds one entry a pattern line, under the host typed in the dialog, with ids after the
     * largest one; the entries are taken only when the library builds with them.
     */
    void addCommitButtonAction() {
        String host = addDialog.hostTextField.getText().trim();
        // Starting at 0 gives ids from 1 when the table is empty; with existing ids 3 and 7, two
        // new patterns get 8 and 9.
        int nextId = 0;
        for (InfoEntry entry : model.getEntries())
            nextId = Math.max(nextId, entry.id);
        ArrayList<InfoEntry> all = new ArrayList<InfoEntry>();
        // The trial list holds new entries parsed back from each entry's text, so the build works
        // on objects separate from those in the table.
        for (InfoEntry entry : model.getEntries())
            all.add(new InfoEntry(entry.toString()));
        ArrayList<InfoEntry> added = new ArrayList<InfoEntry>();
        // Trimming each piece also drops a trailing "\r" left by CRLF text; blank pieces use no
        // id.
        for (String pat : addDialog.patTextArea.getText().split("\n")) {
            if (pat.trim().length() == 0)
                continue;
            InfoEntry entry = new InfoEntry(++nextId + "\t" + host + "\t" + pat.trim());
            added.add(entry);
            all.add(new InfoEntry(entry.toString()));
        }
        // When the build throws, the old library and the model stay as they were and the dialog
        // stays open with its text for editing.
        try {
            InfoLibrary rebuilt = new InfoLibrary();
            rebuilt.buildFromEntries(all);
            library = rebuilt;
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(addDialog, "not added: " + e.getMessage());
            return;
        }
        // Entries reach the model only after the build has succeeded.
        for (InfoEntry entry : added)
            model.addEntry(entry);
        addDialog.patTextArea.setText("");
        addDialog.setVisible(false);
    }

    void addCancelButtonAction() {
        addDialog.setVisible(false);
    }

    void save() throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "utf8"));
        for (InfoEntry entry : model.getEntries()) {
            // Entries marked Del leave the file but stay in the table until the file is loaded
            // again.
            if (!entry.delete)
                writer.println(entry.toString());
        }
        // PrintWriter reports no write errors itself; checkError turns its error flag into the
        // IOException that the SAVE button shows.
        writer.close();
        if (writer.checkError())
            throw new IOException("could not write " + file);
    }

    /** Opens the editor in a window: InfolibPanel <entry file>. */
    public static void main(final String[] args) throws Exception {
        // Exit status 2 marks a wrong argument count.
        if (args.length != 1) {
            System.err.println("usage: InfolibPanel <info entry file>");
            System.exit(2);
        }
        // The file is read and the library built on the main thread; only the frame is created on
        // the event thread.
        final InfolibPanel panel = new InfolibPanel(new File(args[0]));
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("infolib: " + args[0]);
                // Closing the window ends the program without saving.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setContentPane(panel);
                frame.setSize(1024, 600);
                frame.setVisible(true);
            }
        });
    }
}
