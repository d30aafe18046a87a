/*
 * Shows a tree of FileRepresentative items in a GWT CellTree, starting with a single loading...
 * placeholder until setFiles supplies the real list. Each setFiles call throws away the tree and
 * its CustomTreeModel and builds new ones, so the panel keeps every handler ever registered and
 * re-attaches it to the fresh selection model. Folders expand lazily through getNodeInfo, which
 * serves a folder's children when it opens; only items below the top level are wired to the
 * selection model that getSelected reads.
 */
package com.lanrarix.webserver.client.filebrowser;

import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.StyleInjector;
import com.google.gwt.resources.client.ClientBundle.Source;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.CellTree;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.TreeNode;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SelectionChangeEvent.Handler;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.gwt.view.client.TreeViewModel;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserPanel extends VerticalPanel {
	/**
	 * Replaces the tree's open and closed markers with folder icons.
	 */
	public static interface TreeResources extends CellTree.Resources {
		@Source("icons/folderClosed.png")
		ImageResource cellTreeClosedItem();

		@Source("icons/folderOpen.png")
		ImageResource cellTreeOpenItem();
	}

	private final TreeResources resource;
	private CellTree tree;
	private CustomTreeModel model;
	/**
	 * Handlers are kept here as well as on the model because rebuild discards the model; without
	 * this list they would stop firing after setFiles.
	 */
	private final List<Handler> knownSelectionHandlers = new ArrayList<Handler>();

	public FileBrowserPanel() {
		resource = GWT.create(TreeResources.class);
		// These rules target the generated class names of the tree style to remove the top margin,
		// the top-item border and the vertical padding; injecting at the end places them after the
		// default tree CSS.
		StyleInjector.injectAtEnd(new StringBuilder(".").append(resource.cellTreeStyle().cellTreeTopItem()).append(" {margin-top: 0px;}").toString());
		StyleInjector.injectAtEnd(new StringBuilder(".").append(resource.cellTreeStyle().cellTreeTopItemImageValue()).append(" {border-bottom: 0px;}").toString());
		StyleInjector.injectAtEnd(new StringBuilder(".").append(resource.cellTreeStyle().cellTreeItem()).append(" {padding-top: 0px; padding-bottom:0px}").toString());
		List<FileRepresentative> initialList = new ArrayList<FileRepresentative>();
		initialList.add(new FileRepresentative("loading...", "loading...", "loading..."));
		// rebuild must run before add(tree), since tree is null until it does.
		rebuild(initialList);
		add(tree);
	}

	private void rebuild(List<FileRepresentative> rootList) {
		// A new model carries a new SingleSelectionModel, so any previous selection is lost here.
		model = new CustomTreeModel(rootList);
		for (Handler h: knownSelectionHandlers) {
			model.addSelectionChangeHandler(h);
		}
		model.addSelectionChangeHandler(new Handler() {
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				FileRepresentative sel = model.getSelected();
				if (null != sel && sel.isFolder()) {
					// do nothing
				}
			}
		});
		// The null default value is what getNodeInfo receives when it is asked for the root level.
		tree = new CellTree(model, null, resource);
		tree.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);
		
		// disable tree animations
		tree.setAnimationEnabled(false);
	}

	public void setFiles(List<FileRepresentative> files) {
		remove(tree); // remove the old one...
		rebuild(files);
		add(tree); // and add the new one
		TreeNode rootNode = tree.getRootTreeNode();
		// Opens each top-level item one level deep without firing open events; for roots a/ and b/
		// both folders show their children right away.
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			rootNode.setChildOpen(i, true, false);
		}
	}

	public FileRepresentative getSelected() {
		return model.getSelected();
	}

	public String getSelectedFilePath() {
		FileRepresentative selected = model.getSelected();
		if (selected == null) {
			return null;
		}
		return selected.getRelPath();
	}

	public void addSelectionChangeHandler(Handler handler) {
		knownSelectionHandlers.add(handler);
		// Registering the same handler twice makes it fire twice, and both copies survive later
		// rebuilds.
		model.addSelectionChangeHandler(handler);
	}

	static class CustomTreeModel implements TreeViewModel {
		private final List<FileRepresentative> roots;
		private final SingleSelectionModel<FileRepresentative> selectionModel;

		public CustomTreeModel(List<FileRepresentative> roots) {
			selectionModel = new SingleSelectionModel<FileRepresentative>();
			this.roots = roots;
		}

		public void addSelectionChangeHandler(Handler handler) {
			selectionModel.addSelectionChangeHandler(handler);
		}

		public FileRepresentative getSelected() {
			return selectionModel.getSelectedObject();
		}

		@Override
		public <T> NodeInfo<?> getNodeInfo(final T value) {
			// For the root level the roots list is shown without a selection model, so top-level
			// items are never recorded by getSelected.
			if (value == null) {
				if (roots == null) {
					return null;
				}
				// Create the root.
				ListDataProvider<FileRepresentative> dataProvider = new ListDataProvider<FileRepresentative>(this.roots);

				Cell<FileRepresentative> cell = new AbstractCell<FileRepresentative>() {
					@Override
					public void render(com.google.gwt.cell.client.Cell.Context context, FileRepresentative fileRep, SafeHtmlBuilder sb) {
						if (null != fileRep) {
							sb.appendEscaped(fileRep.getName());
						}
					}
				};
				return new DefaultNodeInfo<FileRepresentative>(dataProvider, cell);
			}
			FileRepresentative selected = (FileRepresentative)value;
			if (selected.isFolder()) {
				List<FileRepresentative> children = selected.getChildren();
				// A folder with no child list opens as an empty node instead of failing.
				if (children == null) {
					children = new ArrayList<FileRepresentative>();
				}
				ListDataProvider<FileRepresentative> dataProvider = new ListDataProvider<FileRepresentative>(children);

				// Return a node info that pairs the data with a cell.
				Cell<FileRepresentative> cell = new AbstractCell<FileRepresentative>() {
					@Override
					public void render(com.google.gwt.cell.client.Cell.Context context, FileRepresentative value, SafeHtmlBuilder sb) {
						if (null != value) {
							sb.appendEscaped(value.getName());
						}
					}
				};
				return new DefaultNodeInfo<FileRepresentative>(dataProvider, cell, selectionModel, null);
			}
			// Files do not reach here through the tree, because isLeaf reports them as leaves.
			return null; // no children to return
		}

		@Override
		public boolean isLeaf(Object value) {
			// Anything other than a FileRepresentative, such as the null root value, counts as
			// expandable.
			if (value instanceof FileRepresentative) {
				return !((FileRepresentative)value).isFolder();
			}
			return false;
		}
	}
}
