/*
 * An outline node that holds text, optional rich content, per-column metadata, child nodes with a
 * back link to the parent, an expand flag, timestamps and a node type. Each setter returns early
 * when the value is unchanged. Otherwise it stamps update_time through touch(), except for the
 * expand flag, and notifies a snapshot of the registered listeners. add and remove keep the child
 * list and the parent link consistent, so moving a node first fires a removal on its old parent
 * and then an addition on the new one. importNode and copyNode deep-copy a subtree between data
 * stores and report progress once per node.
 */
package jp.drarelor.treeeditor;

import java.io.IOException;
import java.util.ArrayList;

import jp.drarelor.tarp.desktop.ui.TaskStatus;

/**
 * アウトラインの1ノードです。
 * <p>変更はすべて {@link TreeNodeListener} に通知され、展開状態以外の変更は更新日時を更新します。</p>
 */
public class TreeNode {
    /** 標準のノードタイプ */
    public static final int TYPE_DEFAULT = 0;

    /** テキスト */
    private String text;
    /** コンテンツ(テキストノードは null) */
    private RichContent content;
    /** 拡張情報 */
    private ArrayList<Metadata> metadatas;
    /** 子ノード */
    private ArrayList<TreeNode> children;
    /** 親ノード */
    private TreeNode parent;
    /** 展開状態 */
    private boolean expand;
    /** 作成日時(エポックミリ秒) */
    private long create_time;
    /** 更新日時(エポックミリ秒) */
    private long update_time;
    /** ノードタイプ */
    private int nodeType;
    /** リスナ */
    private ArrayList<TreeNodeListener> listeners;

    /**
     * 空のテキストノードを作成します。作成日時と更新日時は現在時刻です。
     */
    public TreeNode() {
        // setText refuses null, so the text starts as an empty string and stays non-null.
        this.text = "";
        this.content = null;
        this.metadatas = new ArrayList<Metadata>();
        this.children = new ArrayList<TreeNode>();
        this.parent = null;
        // New nodes start expanded.
        this.expand = true;
        this.create_time = System.currentTimeMillis();
        // At creation the update time equals the creation time.
        this.update_time = this.create_time;
        this.nodeType = TYPE_DEFAULT;
        this.listeners = new ArrayList<TreeNodeListener>();
    }

    /**
     * このノードと同じ種類の新しい空ノードを作成します。
     * @return 新しいノード
     */
    public TreeNode createNewNode() {
        // copyTree creates every copy through this method, so a subclass that overrides it makes
        // importNode produce nodes of its own type.
        return new TreeNode();
    }

    public void addTreeNodeListener(TreeNodeListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        // Duplicates are not checked, so a listener added twice is notified twice.
        listeners.add(l);
    }

    public void removeTreeNodeListener(TreeNodeListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        // ArrayList.remove drops only the first occurrence, so a listener added twice needs two
        // removals.
        listeners.remove(l);
    }

    public String getText() {
        return text;
    }

    /**
     * テキストを設定します。変わった場合は propertyChanged(this, PROPERTY_TEXT, text) を通知します。
     * @param text テキスト
     */
    public void setText(String text) {
        if (text == null) {
            throw new IllegalArgumentException();
        }
        // Equal text is compared by value, and an equal value changes nothing: there is no touch
        // and no event.
        if (text.equals(this.text)) {
            return;
        }
        this.text = text;
        touch();
        firePropertyChanged(TreeNodeListener.PROPERTY_TEXT, text);
    }

    public RichContent getContent() {
        return content;
    }

    /**
     * コンテンツを設定します。null でテキストノードになります。
     * @param content コンテンツ
     */
    public void setContent(RichContent content) {
        // Contents are compared by identity, so a distinct but equal content object still counts
        // as a change and fires an event.
        if (content == this.content) {
            return;
        }
        this.content = content;
        touch();
        firePropertyChanged(TreeNodeListener.PROPERTY_CONTENT, content);
    }

    /**
     * 拡張情報を取得します。まだテキストの無いカラムには空の拡張情報を返します。
     * @param index カラム番号
     * @return 拡張情報
     */
    public Metadata getMetadata(int index) {
        // The list is padded with empty entries up to the requested index, so even a read grows
        // getMetadataCount. For example, index 3 on an empty list adds four entries.
        while (metadatas.size() <= index) {
            metadatas.add(new Metadata(""));
        }
        return metadatas.get(index);
    }

    /**
     * 拡張情報のテキストを設定します。変わった場合は metadataChanged を通知します。
     * @param index カラム番号
     * @param text テキスト
     */
    public void setMetadataText(int index, String text) {
        if (text == null) {
            throw new IllegalArgumentException();
        }
        // getMetadata may pad the list even when the method then returns early, for example when
        // "" is set on a new column. In that case nothing is touched or notified.
        Metadata metadata = getMetadata(index);
        if (text.equals(metadata.getText())) {
            return;
        }
        metadata.setText(text);
        touch();
        // The same Metadata object held by the node is passed to each listener.
        TreeNodeListener[] targets = copyListeners();
        for (int i = 0; i < targets.length; i++) {
            targets[i].metadataChanged(this, metadata);
        }
    }

    /**
     * 保持している拡張情報の数を取得します(保存用)。
     * @return 拡張情報の数
     */
    int getMetadataCount() {
        return metadatas.size();
    }

    public int getChildrenCount() {
        return children.size();
    }

    public TreeNode getChild(int index) {
        return children.get(index);
    }

    /**
     * 子ノードの位置を取得します。
     * @param child 子ノード
     * @return 位置(子でない場合は -1)
     */
    public int indexOf(TreeNode child) {
        if (child == null) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < children.size(); i++) {
            // The comparison uses identity, not equals.
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * 子ノードを末尾に追加します。
     * @param child 子ノード
     */
    public void add(TreeNode child) {
        add(children.size(), child);
    }

    /**
     * 子ノードを指定位置に挿入します。他の親に属していれば、先にそこから外します。
     * @param index 位置(0～子の数)
     * @param child 子ノード
     */
    public void add(int index, TreeNode child) {
        if (child == null) {
            throw new IllegalArgumentException();
        }
        // The child is detached from its old parent first, so it never sits in two lists. A move
        // within the same parent uses the index of the shortened list. For example, with [A,B,C],
        // add(2, A) gives [B,C] and then [B,C,A].
        if (child.parent != null) {
            child.parent.remove(child);
        }
        // An index outside 0 to size throws IndexOutOfBoundsException here, after the child has
        // already been detached from its previous parent.
        children.add(index, child);
        child.parent = this;
        touch();
        fireChildChanged(child, this, TreeNodeListener.CHILD_ADDED);
    }

    /**
     * 子ノードを外します。子でない場合は何もしません。
     * @param child 子ノード
     */
    public void remove(TreeNode child) {
        int index = indexOf(child);
        if (index < 0) {
            return;
        }
        // The child is removed by the position found by identity, not by equals.
        children.remove(index);
        child.parent = null;
        touch();
        fireChildChanged(child, null, TreeNodeListener.CHILD_REMOVED);
    }

    public boolean isExpand() {
        return expand;
    }

    /**
     * 展開状態を設定します。表示上の状態なので更新日時は変えません。
     * @param expand 展開するなら true
     */
    public void setExpand(boolean expand) {
        if (this.expand == expand) {
            return;
        }
        this.expand = expand;
        firePropertyChanged(TreeNodeListener.PROPERTY_EXPAND, Boolean.valueOf(expand));
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        if (this.nodeType == nodeType) {
            return;
        }
        this.nodeType = nodeType;
        touch();
        firePropertyChanged(TreeNodeListener.PROPERTY_NODE_TYPE, Integer.valueOf(nodeType));
    }

    public long getCreate_time() {
        return create_time;
    }

    public long getUpdate_time() {
        return update_time;
    }

    /**
     * 作成日時と更新日時を設定します(読み込み・複製用、通知なし)。
     * @param create 作成日時
     * @param update 更新日時
     */
    void setTimes(long create, long update) {
        this.create_time = create;
        this.update_time = update;
    }

    /**
     * このノードを子孫ごと複製します。コンテンツのバイト列も from から to へ複製します。
     * @param from 複製元のデータストア
     * @param to 複製先のデータストア
     * @param taskStatus タスク状態
     * @return 複製
     * @throws IOException 入出力エラー
     */
    public TreeNode copyNode(DataStore from, DataStore to, TaskStatus taskStatus)
            throws IOException {
        return importNode(this, from, to, taskStatus);
    }

    /**
     * ノードを子孫ごと、このノードの種類のノードとして複製します。
     * @param node 取り込むノード
     * @param from 取り込み元のデータストア
     * @param to 取り込み先のデータストア
     * @param taskStatus タスク状態
     * @return 複製
     * @throws IOException 入出力エラー
     */
    public TreeNode importNode(TreeNode node, DataStore from, DataStore to,
            TaskStatus taskStatus) throws IOException {
        if (node == null || from == null || to == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        // The total is the subtree's node count, and copyTree calls progress() once per node.
        taskStatus.begin("ノードを複製しています", TreeNodeUtil.countNodes(node), false);
        try {
            return copyTree(node, from, to, taskStatus);
        } finally {
            taskStatus.end();
        }
    }

    /**
     * ノードを再帰的に複製します。
     */
    private TreeNode copyTree(TreeNode node, DataStore from, DataStore to,
            TaskStatus taskStatus) throws IOException {
        // The copy is created from this receiver rather than from node, so it takes this node's
        // type.
        TreeNode copy = createNewNode();
        // Fields are assigned directly, so no events fire and update_time is not touched.
        // Listeners are not copied.
        copy.text = node.text;
        copy.expand = node.expand;
        copy.nodeType = node.nodeType;
        for (int i = 0; i < node.metadatas.size(); i++) {
            copy.metadatas.add(new Metadata(node.metadatas.get(i).getText()));
        }
        // The content is duplicated through its own copy method with the source and target stores.
        if (node.content != null) {
            copy.content = node.content.copy(from, to);
        }
        // Progress is reported in pre-order: the parent before its children.
        taskStatus.progress();
        for (int i = 0; i < node.children.size(); i++) {
            copy.add(copyTree(node.children.get(i), from, to, taskStatus));
        }
        // This must run after the children are added, because each copy.add above touches the
        // copy's update_time.
        copy.setTimes(node.create_time, node.update_time);
        return copy;
    }

    /**
     * 更新日時を現在時刻にします。
     */
    private void touch() {
        update_time = System.currentTimeMillis();
    }

    /**
     * 通知中の登録・解除に備えてリスナを複製します。
     */
    private TreeNodeListener[] copyListeners() {
        // Notification iterates over this snapshot, so listeners may register or unregister during
        // a callback without disturbing the loop.
        return listeners.toArray(new TreeNodeListener[listeners.size()]);
    }

    /** 子の親が変わったことを子のリスナーに、子の増減をこのノードのリスナーに伝える。 */
    private void fireChildChanged(TreeNode child, TreeNode newParent, int type) {
        // The child's own listeners hear about the parent change before this node's listeners hear
        // about the child change.
        TreeNodeListener[] childTargets = child.copyListeners();
        for (int i = 0; i < childTargets.length; i++) {
            childTargets[i].parentChanged(child, newParent);
        }
        TreeNodeListener[] targets = copyListeners();
        for (int i = 0; i < targets.length; i++) {
            targets[i].childChanged(this, type, child);
        }
    }

    private void firePropertyChanged(int prop, Object value) {
        TreeNodeListener[] targets = copyListeners();
        for (int i = 0; i < targets.length; i++) {
            targets[i].propertyChanged(this, prop, value);
        }
    }
}
