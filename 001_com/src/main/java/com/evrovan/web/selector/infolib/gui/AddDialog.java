/*
 * Builds a modal form for entering a host and a list of path patterns, one per line, and offers
 * two edits on the pattern text: inserting a preset pattern at the caret, and cutting every line
 * to a chosen depth and then removing duplicate lines. Every constructor passes its arguments to
 * JDialog and then calls init, which lays out all widgets on one GridBagLayout panel and wires the
 * button handlers. COMMIT and CANCEL do no work here; they hand off to the InfolibPanel held in
 * infolibPanel, which the caller must assign before either button is pressed.
 */
package com.evrovan.web.selector.infolib.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AddDialog extends JDialog{
    private static final long serialVersionUID = 1772077989866910003L;
    
    JButton commitButton = new JButton("COMMIT");
    JButton cancelButton = new JButton("CANCEL");
    
    JTextField hostTextField = new JTextField();
    
    JSpinner levelLimitSpinner = new JSpinner();
    JButton levelLimitButton = new JButton("LIMIT");
    
    /**
     * A JButton's action command defaults to its label, so pressing this button inserts exactly
     * this text into the pattern area; the doubled backslash is only Java string escaping.
     */
    JButton pat1Button = new JButton("[a-z0-9_\\-]+");
    
    JScrollPane patTextScrollPane = new JScrollPane();
    JTextArea patTextArea = new JTextArea();
    
    // set by parent
    InfolibPanel infolibPanel = null;
    
    class CommitButtonActionHandler implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e) {
            infolibPanel.addCommitButtonAction();
        }
    }
    
    class CancelButtonActionHandler implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e) {
            infolibPanel.addCancelButtonAction();
        }
    }
    
    class LevelLimitButtonActionHandler implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e){
            levelLimitButtonAction();
        }
    }
    
    /**
     * Passes on the source button's action command, which is its label, so the same handler can
     * serve any pattern button without knowing which one fired.
     */
    class PatButtonActionHandler implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e) {
            patButtonAction(e.getActionCommand());
        }
    }

    public AddDialog() {
        init();
    }

    public AddDialog(Frame owner) {
        super(owner);
        init();
    }

    public AddDialog(Dialog owner) {
        super(owner);
        init();
    }

    public AddDialog(Window owner) {
        super(owner);
        init();
    }

    public AddDialog(Frame owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public AddDialog(Frame owner, String title) {
        super(owner, title);
        init();
    }

    public AddDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public AddDialog(Dialog owner, String title) {
        super(owner, title);
        init();
    }

    public AddDialog(Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        init();
    }

    public AddDialog(Window owner, String title) {
        super(owner, title);
        init();
    }

    public AddDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AddDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AddDialog(Window owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        init();
    }

    public AddDialog(Frame owner, String title, boolean modal,
                     GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    public AddDialog(Dialog owner, String title, boolean modal,
                     GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    public AddDialog(Window owner, String title, ModalityType modalityType,
                     GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        init();
    }
    
    void init(){
        // init runs after super, so this always overrides any modal flag or ModalityType given to
        // the constructor and makes the dialog application modal.
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        this.setSize(new Dimension(640, 480));
        // A null component centers the dialog on the screen.
        this.setLocationRelativeTo(null);
        
        JPanel addPanel = new JPanel();
        GridBagLayout addPanelLayout = new GridBagLayout();
        
        addPanel.setLayout(addPanelLayout);
        
        GridBagConstraints hostTextFieldConstraints = new GridBagConstraints();
        hostTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        hostTextFieldConstraints.weightx = 1;
        // REMAINDER ends the row, so the host field fills the whole first row and stretches
        // horizontally with the dialog.
        hostTextFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
        hostTextFieldConstraints.insets = new Insets(5, 10, 5, 10);
        addPanelLayout.setConstraints(hostTextField, hostTextFieldConstraints);
        addPanel.add(hostTextField);
        
        // Starts the depth at 1; the spinner's default number model holds Integer values, which
        // levelLimitButtonAction casts back.
        levelLimitSpinner.getModel().setValue(1);
        GridBagConstraints levelLimitSpinnerConstraints = new GridBagConstraints();
        levelLimitSpinnerConstraints.insets = new Insets(5, 10, 5, 10);
        addPanelLayout.setConstraints(levelLimitSpinner, levelLimitSpinnerConstraints);
        // Width is fixed at 60 pixels and height is matched to the LIMIT button so both line up on
        // the second row; the button already exists because field initializers run before init.
        levelLimitSpinner.setPreferredSize(new Dimension(60, levelLimitButton.getPreferredSize().height));
        addPanel.add(levelLimitSpinner);
        
        levelLimitButton.addActionListener(new LevelLimitButtonActionHandler());
        GridBagConstraints levelLimitButtonConstraints = new GridBagConstraints();
        levelLimitButtonConstraints.insets = new Insets(5, 10, 5, 10);
        levelLimitButtonConstraints.anchor = GridBagConstraints.LINE_START;
        addPanelLayout.setConstraints(levelLimitButton, levelLimitButtonConstraints);
        addPanel.add(levelLimitButton);
        
        pat1Button.addActionListener(new PatButtonActionHandler());
        GridBagConstraints pat1ButtonConstraints = new GridBagConstraints();
        // The spinner, the LIMIT button and this pattern button share the second row; REMAINDER
        // here closes that row.
        pat1ButtonConstraints.gridwidth = GridBagConstraints.REMAINDER;
        pat1ButtonConstraints.insets = new Insets(5, 10, 5, 10);
        pat1ButtonConstraints.anchor = GridBagConstraints.LINE_START;
        addPanelLayout.setConstraints(pat1Button, pat1ButtonConstraints);
        addPanel.add(pat1Button);
        
        patTextArea.setFont(new Font("Consolas", Font.PLAIN, 14));
        GridBagConstraints patTextScrollPaneConstraints = new GridBagConstraints();
        patTextScrollPaneConstraints.fill = GridBagConstraints.BOTH;
        patTextScrollPaneConstraints.weightx = 1;
        // Only the scroll pane has vertical weight, so it takes all extra height when the dialog
        // grows.
        patTextScrollPaneConstraints.weighty = 1;
        patTextScrollPaneConstraints.insets = new Insets(10, 10, 10, 10);
        patTextScrollPaneConstraints.gridwidth = GridBagConstraints.REMAINDER;
        addPanelLayout.setConstraints(patTextScrollPane, patTextScrollPaneConstraints);
        patTextScrollPane.setViewportView(patTextArea);
        addPanel.add(patTextScrollPane);
        
        commitButton.addActionListener(new CommitButtonActionHandler());
        commitButton.getModel().setMnemonic(KeyEvent.VK_O);
        GridBagConstraints commitButtonConstraints = new GridBagConstraints();
        // Default constraints place COMMIT and CANCEL side by side, centered, on the last row.
        addPanelLayout.setConstraints(commitButton, commitButtonConstraints);
        addPanel.add(commitButton);
        
        cancelButton.addActionListener(new CancelButtonActionHandler());
        cancelButton.getModel().setMnemonic(KeyEvent.VK_C);
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        addPanelLayout.setConstraints(cancelButton, cancelButtonConstraints);
        addPanel.add(cancelButton);
        
        this.setContentPane(addPanel);
    }
    
    /**
     * Cuts each line down to its first level+1 slash-separated segments, then drops repeated lines
     * while keeping the order of first occurrence. Example with level 2: "a/b/c/d" splits into
     * four parts, four exceeds three, so it becomes "a/b/c"; a later "a/b/c/e" also becomes
     * "a/b/c" and is dropped. Lines with level+1 or fewer parts stay as they are.
     */
    void levelLimitButtonAction(){
        int level = (Integer)levelLimitSpinner.getModel().getValue();
        // A zero or negative depth leaves the text untouched.
        if (level <= 0)
            return;
        
        String content = patTextArea.getText();
        String lines[] = content.split("\n");
        for (int i = 0; i < lines.length; ++ i){
            String line = lines[i];
            // split drops trailing empty strings, so "a/b/" yields two parts; with level 1 it is
            // not cut and keeps its trailing slash.
            String parts[] = line.split("/");
            if (parts.length > level + 1){
                lines[i] = "";
                for (int j = 0; j < level + 1; ++ j)
                    lines[i] += parts[j] + "/";
                lines[i] = lines[i].substring(0, lines[i].length() - 1); // strip last '/'
            }
        }
        
        // de-duplicate
        Set<String> patSet = new HashSet<String>();
        // Each kept line is followed by a newline, so the result ends with one; empty text splits
        // into a single empty line and becomes a lone newline, and repeated blank lines collapse
        // to one.
        content = "";
        for (String line : lines){
            if (!patSet.contains(line)){
                content += line + "\n";
                patSet.add(line);
            }
        }
        
        // back to pattern area
        patTextArea.setText(content);
    }
    
    void patButtonAction(String command){
        // Inserts at the caret without replacing any selected text.
        patTextArea.insert(command, patTextArea.getCaretPosition());
    }
}
