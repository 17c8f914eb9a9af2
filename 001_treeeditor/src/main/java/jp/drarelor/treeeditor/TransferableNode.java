/*
 * Carries tree nodes through the clipboard and drag and drop in both directions. For export, an
 * instance wraps the given nodes and offers them as an XML stream, plain text, or a list of
 * temporary files, plus an image when it holds exactly one image node. File-list requests write
 * the temporary files on the first call and reuse them until dispose() releases them. For import,
 * getTransferObject picks the first flavor the selector prefers that the source supports.
 * getTreeNode then turns the resulting object, by its runtime type, into new nodes made through
 * the given context node.
 */
package jp.drarelor.treeeditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.image.ImageContent;

/**
 * {@link TreeNode} を D &amp; D で受け渡しをするためのデータです。
 * 
 */
public class TransferableNode implements Transferable {

	/** XMLのMIMEタイプです。 */
	public static final String XML_MIME_TYPE = "application/treeeditor+xml";

	/** D&D全体用のコンテキストです。 */
	public static final int CONTEXT_DND_ALL = 0;
	
	/** D&Dイメージノード用のコンテキストです。 */
	public static final int CONTEXT_DND_NODE = 1;
	
	/** クリップボード用のコンテキストです。 */
	public static final int CONTEXT_CLIPBOARD = 2;
	
	/**
	 * Built lazily on first use; after that every caller gets this same array instance.
	 */
	private static DataFlavor[] defaultFlavors = null;
	
	private static DataFlavor xmlFlavor = null;
	
	private FileManager fileManager;
	
	private TreeNode[] nodes;
	
	private DataStore dataStore;
	
	/**
	 * Null until getFileList first runs; then holds the files that later getFileList calls return,
	 * until dispose() releases them.
	 */
	private File[] tempFiles;
	
	/**
	 * 変換可能な {@link Transferable} オブジェクトを取得します。
	 * 
	 * @param trans 変換元のTransferable
	 * @param selector タイプ選択
	 * @return 取得されたオブジェクト
	 * @throws IOException 読み込みエラー
	 * @throws UnsupportedFlavorException 対応フレーバー例外
	 */
	public static Object getTransferObject(Transferable trans, TransferableTypeSelector selector) throws IOException, UnsupportedFlavorException {
		// Both arguments are required.
		if (trans == null || selector == null) {
			throw new IllegalArgumentException();
		}
		
		// The selector decides which flavors are wanted and in what order; null means nothing is
		// acceptable.
		DataFlavor[] selectedFlavors = selector.selectType(trans);
		if (selectedFlavors == null) {
			return null;
		}
		
		// The first supported flavor wins, so array order is priority: if the selector returns
		// {xml, string} and the source supports both, the XML stream is returned.
		for (int i = 0; i < selectedFlavors.length; i++) {
			DataFlavor flavor = selectedFlavors[i];
			if (trans.isDataFlavorSupported(flavor)) {
				return trans.getTransferData(flavor);
			}
		}
		return null;
	}
	
	/**
	 * 受け取り可能な {@link Transferable} かどうかを判定します。
	 * このメソッドはどのノードでも受け取り可能な Transferable かどうかを判定します。
	 * 何かを受け取れるが特定のノードへ受け取れないということは判定しません。
	 * 
	 * @param context コンテキスト
	 * @param trans 判定対象のTransferable
	 * @return 受け取り可能なら true
	 */
	public static boolean isAcceptable(int context, Transferable trans) {
		if (trans == null) {
			return false;
		}

		// clipboard
		if (trans.isDataFlavorSupported(getXmlFlavor())) {
			return true;
		}
		if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// ファイル
			return true;
		}
		if (trans.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			// イメージ(Swing)
			return true;
		}
		// Text is accepted only for the clipboard (2) and node drops (1); in CONTEXT_DND_ALL (0) a
		// source that offers only a string is rejected.
		if (context == CONTEXT_CLIPBOARD || context == CONTEXT_DND_NODE) {
			if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// テキスト
				return true;
			}
		} // すべてのノード(CONTEXT_DND_ALL)ではテキストはだめ
		return false;
	}
	
	/**
	 * {@link Transferable} オブジェクトから、構築の基となる {@link TreeNode} を取得します。
	 * 
	 * @param context コンテクストノード
	 * @param transObj 対応オブジェクト
	 * @param fileManager ファイルマネージャ
	 * @param dataStore データストア
	 * @param taskStatus タスク状態
	 * @return 取得された TreeNode
	 * @throws IOException 入出力エラー
	 * @throws UnsupportedFlavorException 対応フレーバー例外
	 */
	public static TreeNode[] getTreeNode(TreeNode context, Object transObj, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException, UnsupportedFlavorException {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		// Each branch matches the representation class of a default flavor: the MIME-only XML
		// flavor yields an InputStream, and the file list flavor yields a List.
		TreeNode[] nodes;
		if (transObj instanceof InputStream) {
			nodes = getXmlTreeNodes(context, transObj, fileManager, dataStore, taskStatus);
			if (nodes != null) {
				return nodes;
			}
		} else if (transObj instanceof List) {
			// An empty file list makes the helper return null, so control falls through to the
			// final null.
			nodes = getFileTreeNodes(context, transObj, fileManager, dataStore, taskStatus);
			if (nodes != null) {
				return nodes;
			}
		} else if (transObj instanceof RenderedImage) {
			TreeNode node = getImageTreeNode(context, (RenderedImage) transObj, fileManager, dataStore, taskStatus);
			return new TreeNode[] { node };
		} else if (transObj instanceof String) {
			TreeNode node = getTextTreeNode(context, (String) transObj, taskStatus);
			return new TreeNode[] { node };
		}
		// Unrecognised object types, and stream or list branches that produced nothing, return
		// null.
		return null;
	}
	
	/**
	 * XMLフレーバーを取得します。
	 * 
	 * @return XMLフレーバー
	 */
	public static DataFlavor getXmlFlavor() {
		if (xmlFlavor == null) {
			try {
				xmlFlavor = new DataFlavor(XML_MIME_TYPE);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return xmlFlavor;
	}

	/**
	 * ドラッグ＆ドロップによって受け取り可能なデータフレーバーを取得します。
	 * 
	 * @return デフォルトデータフレーバー
	 */
	public static DataFlavor[] getDefaultFlavors() {
		if (defaultFlavors == null) {
			defaultFlavors = new DataFlavor[] {
				getXmlFlavor(),
				DataFlavor.javaFileListFlavor,
				DataFlavor.imageFlavor,
				DataFlavor.stringFlavor,
			};
		}
		return defaultFlavors;
	}

	private static TreeNode[] getXmlTreeNodes(TreeNode context, Object transObj, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException, UnsupportedFlavorException  {
		// Two steps: parsing the stream, then importing into the context's tree.
		TaskStatus[] subTasks = taskStatus.beginSubTask("読み込んでいます", 2);
		InputStream in = (InputStream) transObj;
		TreeNode containerNode = TreeNodeDataManager.load(fileManager, null, in, dataStore, subTasks[0]).getRootNode();
		if (containerNode == null) {
			return null;
		}
		
		// The import must happen before dispose, because it reads the temporary container's
		// content; disposing afterwards releases that content from the data store.
		TreeNode newNode = context.importNode(containerNode, dataStore, dataStore, subTasks[1]);
		dispose(containerNode, dataStore);
		containerNode = newNode;
		
		// Only the container's direct children are returned, not the container itself. A stream
		// written by getXmlInputStream from three nodes therefore yields three nodes.
		ArrayList<TreeNode> nodeList = new ArrayList<TreeNode>();
		for (int i = 0; i < containerNode.getChildrenCount(); i++) {
			TreeNode node = containerNode.getChild(i);
			nodeList.add(node);
		}
		return nodeList.toArray(new TreeNode[] {});
	}

	private static TreeNode[] getFileTreeNodes(TreeNode context, Object transObj, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException, UnsupportedFlavorException {
		List<?> fileList = (List<?>) transObj;
		if (fileList.size() <= 0) {
			return null;
		}
		// One sub-status per file, so subTaskStatuses[i] reports progress for file i.
		TaskStatus[] subTaskStatuses = taskStatus.beginSubTask("ファイルをインポートしています", fileList.size());
		ArrayList<TreeNode> nodeList = new ArrayList<TreeNode>();
		for (int i = 0; i < fileList.size(); i++) {
			File file = (File) fileList.get(i);
			// loadNode throws on an unsupported file, which aborts the whole import.
			TreeNode node = loadNode(context, file, fileManager, dataStore, subTaskStatuses[i]);
			nodeList.add(node);
		}
		taskStatus.end();
		return nodeList.toArray(new TreeNode[] {});
	}
	
	private static TreeNode getImageTreeNode(TreeNode context, RenderedImage image, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		if (image == null || fileManager == null || dataStore == null || taskStatus == null) {
			throw new IllegalArgumentException();
		}
		
		ImageContent content = TreeNodeDataManager.loadImage(context, image, fileManager, dataStore, taskStatus);
		
		// The context node creates the node that will carry the loaded image.
		TreeNode node = context.createNewNode();
		node.setContent(content);
		return node;
	}

	private static TreeNode getTextTreeNode(TreeNode context, String text, TaskStatus taskStatus) throws IOException {
		
		if (context == null || text == null || taskStatus == null) {
			throw new IllegalArgumentException();
		}
		
		// Text import counts as a single progress step.
		taskStatus.begin("テキストのインポート中...", 1, false);
		try {
			TreeNode node = context.createNewNode();
			node.setText(text);
			taskStatus.progress();
			return node;
		} finally {
			taskStatus.end();
		}
	}
	
	/**
	 * ファイルを読み込み、ノードを作成します。
	 * XMLまたはZIPならばツリーとして、画像ならば画像ノードとして読み込みます。
	 * 
	 * @param context 基底ノード
	 * @param file 読み込み対象のファイル
	 * @param taskStatus タスク状態
	 * @return 読み込まれたノード
	 * @throws IOException 入出力エラー
	 */
	private static TreeNode loadNode(TreeNode context, File file, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		// Chosen by file name. Unlike the XML stream path, the imported container node is returned
		// whole rather than split into its children.
		if (TreeNodeDataManager.isXml(file.getName()) || TreeNodeDataManager.isZip(file.getName())) {
			TaskStatus[] subTasks = taskStatus.beginSubTask("読み込んでいます", 2);
			TreeNode containerNode = TreeNodeDataManager.load(fileManager, file.getPath(), dataStore, subTasks[0]).getRootNode();
			TreeNode newNode = context.importNode(containerNode, dataStore, dataStore, subTasks[1]);
			dispose(containerNode, dataStore);
			return newNode;
		} else if (TreeNodeDataManager.isImage(file.getName())) {
			// An image file becomes a single node holding the image content.
			ImageContent content = TreeNodeDataManager.loadImage(context, file, dataStore, taskStatus);
			TreeNode node = context.createNewNode();
			node.setContent(content);
			return node;
		}
		// Any other file name is rejected with an IOException.
		throw new IOException("サポートしていない形式です(" + file.getName() + ")");
	}
	
	/**
	 * ノードを消去します。<code>null</code> が渡された場合は何もしません。
	 * 
	 * @param containerNode 消去するノード
	 */
	private static void dispose(TreeNode containerNode, DataStore ds) {
		if (containerNode == null) {
			return;
		}
		
		// The content is detached from the node before being disposed, so the node no longer
		// refers to released content; children are then handled recursively, depth first.
		RichContent content = containerNode.getContent();
		if (content != null) {
			containerNode.setContent(null);
			content.dispose(ds);
			content = null;
		}
		
		for (int i = 0; i < containerNode.getChildrenCount(); i++) {
			TreeNode childNode = containerNode.getChild(i);
			dispose(childNode, ds);
		}
	}
	
	/**
	 * このトランスファブルオブジェクトをインスタンス化します。
	 * 
	 * @param fileManager ファイルマネージャー
	 * @param nodes TreeNodeの配列（ツリーではありません）
	 * @param dataStore データストア
	 */
	public TransferableNode(FileManager fileManager, TreeNode[] nodes, DataStore dataStore) {
		this.fileManager = fileManager;
		// The caller's array is kept as given, and tempFiles starts empty so that the first
		// file-list request creates files.
		this.nodes = nodes;
		this.dataStore = dataStore;
		this.tempFiles = null;
	}
	
	/**
	 * オブジェクトを使用していないときに、リソース解放のために呼びます。
	 */
	public void dispose() {
		// Each temp file is released through the file manager. Nulling the array makes a second
		// call do nothing and makes a later getFileList write fresh files.
		if (tempFiles != null) {
			for (int i = 0; i < tempFiles.length; i++) {
				fileManager.releaseTempFile(tempFiles[i]);
			}
			tempFiles = null;
		}
	}

	/* (非 Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) {
		if (flavor == null) {
			return null;
		}

		// XML is checked first. The image flavor is served only for a single image node, while
		// text and file lists are always served. Each XML request builds a new stream without
		// progress reporting.
		if (flavor.equals(getXmlFlavor())) {
			return getXmlInputStream(new NullTaskStatus());
		} else if (isImage() && flavor.equals(DataFlavor.imageFlavor)) {
			return getImage();
		} else if (flavor.equals(DataFlavor.stringFlavor)) {
			return getString();
		} else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			return getFileList(new NullTaskStatus());
		} 
		return null;
	}

	/* (非 Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// Lists the same flavors that isDataFlavorSupported accepts, with imageFlavor present only
		// for a single image node.
		if (isImage()) {
			return new DataFlavor[] { getXmlFlavor(), DataFlavor.stringFlavor, DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor };
		} else {
			return new DataFlavor[] { getXmlFlavor(), DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor };
		}
	}

	/* (非 Javadoc)
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor == null) {
			return false;
		}
		
		if (flavor.equals(getXmlFlavor())) {
			return true;
		} else if (isImage() && flavor.equals(DataFlavor.imageFlavor)) {
			return true;
		} else if (flavor.equals(DataFlavor.stringFlavor)) {
			return true;
		} else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 保持しているノードを取得します。
	 * 
	 * @return nodes TreeNodeの配列（ツリーではありません）
	 */
	public TreeNode[] getNodes() {
		return this.nodes;
	}

	/**
	 * このオブジェクトをXMLとして表現する入力ストリームを取得します。
	 * 
	 * <p>呼び出し元が取得した {@link InputStream} を読み込み終えたら速やかに closeする必要があります。
	 * 
	 * @param taskStatus タスクステータス
	 * @return 入力ストリーム
	 */
	private InputStream getXmlInputStream(TaskStatus taskStatus) {
		// The temporary data store holds the copied contents only while saving. It is disposed in
		// finally once the bytes are in memory, and the returned stream reads from a byte array.
		DataStore tempDataStore = new DefaultDataStore(fileManager);
		try {
			// getContext throws IllegalStateException when no nodes are held.
			TreeNode containerNode = getContext().createNewNode();
			for (int i = 0; i < nodes.length; i++) {
				TreeNode node = nodes[i];
				// Copies are saved so the original nodes and their data store are left unchanged.
				containerNode.add(node.copyNode(dataStore, tempDataStore, taskStatus));
			}
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The container is saved as the root; getXmlTreeNodes on the receiving side unwraps
			// its children again.
			TreeNodeDataManager.save(new TreeEditorModel(containerNode, tempDataStore), bout, taskStatus); // ストリームに保存されるノードはツリーではない
			bout.flush();
			return new ByteArrayInputStream(bout.toByteArray());
		} catch (IOException e) {
			// getTransferData declares no checked exceptions here, so I/O failures are rethrown
			// unchecked.
			throw new RuntimeException(e);
		} finally {
			tempDataStore.dispose();
			tempDataStore = null;
		}
	}
	
	/**
	 * ノードを文字列として返します。
	 * 
	 * @return 文字列
	 */
	private String getString() {
		try {
			// The same UTF-8 encoding is used for writing and decoding, so the bytes convert back
			// to the exported text.
			String encoding = "UTF-8";
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bout, true, encoding);
			// Nodes are exported one after another in array order into one string.
			for (int i = 0; i < nodes.length; i++) {
				TreeNode node = nodes[i];
				TreeNodeDataManager.exportText(node, ps);
			}
			ps.flush();
			return new String(bout.toByteArray(), encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private List<File> getFileList(TaskStatus taskStatus) {
		try {
			ArrayList<File> fileList = new ArrayList<File>();
			// The first call saves each node, with its subtree, to its own temp file and remembers
			// the files in tempFiles.
			if (tempFiles == null) {
				for (int i = 0; i < nodes.length; i++) {
					TreeNode node = nodes[i];
					File file = fileManager.createTempFile(node);
					TreeNodeDataManager.save(new TreeEditorModel(node, dataStore), file.getPath(), taskStatus);
					fileList.add(file);
				}

				tempFiles = fileList.toArray(new File[] {});
				return fileList;
			} else {
				// 2回目以降は、一回目で作成した一時ファイルを渡す
				for (int i = 0; i < tempFiles.length; i++) {
					File tempFile = tempFiles[i];
					fileList.add(tempFile);
				}
				return fileList;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 選択されているノードが画像ノードだけならばtrueを返します。
	 * 
	 * @return 画像ノード1つだけならば true
	 */
	private boolean isImage() {
		// True only for exactly one node whose content is ImageContent; two image nodes, or one
		// node with no content, give false.
		if (nodes.length != 1) {
			return false;
		}
		TreeNode node = nodes[0];
		RichContent content = node.getContent();
		if (content == null) {
			return false;
		}
		if (!(content instanceof ImageContent)) {
			return false;
		}
		
		return true;
	}
	
	private RenderedImage getImage() {
		InputStream in = null;
		try {
			// These repeat the isImage checks; getTransferData calls this only after isImage
			// passed.
			if (nodes.length != 1) {
				throw new IllegalStateException();
			}
			
			TreeNode node = nodes[0];
			RichContent content = node.getContent();
			if (content == null) {
				throw new IllegalStateException();
			}
			if (!(content instanceof ImageContent)) {
				throw new IllegalStateException();
			}
			
			ImageContent imageContent = (ImageContent) content;
			in = imageContent.getInputStream(this.dataStore);
			// ImageIO.read returns null when no reader recognises the data, which is turned into
			// an IOException naming the file.
			BufferedImage image = ImageIO.read(in);
			if (image == null) {
				throw new IOException("画像が読み込めません: " + imageContent.getFilename());
			}
			return image;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The stream is closed whether or not reading succeeded.
			TreeNodeDataManager.close(in);
			in = null;
		}
	}

	private TreeNode getContext() {
		// The first node is the one that creates the container node used for XML export.
		if (nodes.length == 0) {
			throw new IllegalStateException();
		}
		return nodes[0];
	}
}
