/*
 * Holds the state of one tree editor: its root node, document style, data store and a replaceable
 * selection model, and tells registered listeners each time that selection model is swapped.
 */
package jp.drarelor.treeeditor;

import java.util.ArrayList;

import jp.drarelor.treeeditor.config.DocumentStyle;

public class TreeEditorModel {
    private TreeNode rootNode;
    private DocumentStyle style;
    private DataStore dataStore;
    private SelectionModel selectionModel;
    /**
     * Listeners are kept in registration order with duplicates allowed, so a listener added twice
     * is called twice and one remove call drops only one of the two entries.
     */
    private ArrayList<TreeEditorModelListener> listeners;

    /**
     * Uses a newly created default DocumentStyle. Neither constructor checks its arguments for
     * null.
     */
    public TreeEditorModel(TreeNode rootNode, DataStore dataStore) {
        this(rootNode, new DocumentStyle(), dataStore);
    }

    public TreeEditorModel(TreeNode rootNode, DocumentStyle style,
        DataStore dataStore) {
        this.rootNode = rootNode;
        this.style = style;
        this.dataStore = dataStore;
        // The model starts without a selection model, so getSelectionModel returns null until
        // setSelectionModel is called.
        this.selectionModel = null;

        this.listeners = new ArrayList<TreeEditorModelListener>();
    }

    public void addTreeEditorModelListener(TreeEditorModelListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        this.listeners.add(l);
    }

    public void removeTreeEditorModelListener(TreeEditorModelListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        this.listeners.remove(l);
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public DocumentStyle getStyle() {
        return this.style;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public SelectionModel getSelectionModel() {
        return this.selectionModel;
    }

    public void setSelectionModel(SelectionModel model) {
        // Compares by identity, so setting the same instance again, or null while already null,
        // sends no event.
        if (this.selectionModel == model) {
            return;
        }
        // 上書きして、通知
        this.selectionModel = model;
        notifySelectionModelChanged(model);
    }

    private void notifySelectionModelChanged(SelectionModel selectionModel) {
        for (int i = 0; i < listeners.size(); i++) {
            TreeEditorModelListener l = listeners.get(i);
            l.selectionModelChanged(this, selectionModel);
        }
    }
}
