/*
 * Serializable tree node describing a file or folder by name, relative path and absolute path,
 * with folder and image flags. Links run both ways: addChild appends to the children list and sets
 * the child's parent. toString walks the tree recursively to render it as indented text.
 */
package com.lanrarix.webserver.shared.filebrowser;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class FileRepresentative implements IsSerializable{
    private String name;
    private String relPath;
    private String absPath;
    private boolean isFolder;
    private boolean isImage;
    private List<FileRepresentative> children;
    private FileRepresentative parent;

    public FileRepresentative() {
        super();
    }

    public FileRepresentative(String name, String relPath, String absPath) {
        this(name, relPath, absPath, false);
    }

    public FileRepresentative(String name, String relPath, String absPath, boolean isFolder) {
        super();
        this.name = name;
        this.relPath = relPath;
        this.absPath = absPath;
        this.isFolder = isFolder;
    }
    
    /**
     * The children list stays null until the first child is added, so callers of getChildren must
     * handle null; duplicates are not checked.
     */
    public void addChild(FileRepresentative child){
    	if(children == null){
    		children = new ArrayList<>();
    	}
    	children.add(child);
    	child.setParent(this);
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return isFolder;
    }
    
    public List<FileRepresentative> getChildren() {
        return children;
    }
    
    public FileRepresentative getParent() {
        return parent;
    }
    
    public void setChildren(List<FileRepresentative> children) {
        this.children = children;
    }
    
    public void setParent(FileRepresentative parent) {
        this.parent = parent;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public String getRelPath() {
        return relPath;
    }

    public void setRelPath(String relPath) {
        this.relPath = relPath;
    }

    public String getAbsPath() {
        return absPath;
    }

    public void setAbsPath(String absPath) {
        this.absPath = absPath;
    }
    
    public boolean isImage() {
        return isImage;
    }

    public void setImage(boolean isImage) {
        this.isImage = isImage;
    }

	/**
	 * Scans every child and returns the last folder whose name equals the argument, skipping plain
	 * files; returns null with no children or no match. Child names must be non-null, since equals
	 * is called on them.
	 */
	public FileRepresentative getChildFolderWithName(String name) {
		FileRepresentative found = null;
		if(children!=null){
			for(FileRepresentative child : children){
				if(child.getName().equals(name) && child.isFolder){
					found = child;
				}
			}
		}
		return found;
	}

	@Override
	public String toString() {
		return toString("");
	}
	
	/**
	 * Prints this node, then each child on its own line, prefixed by the current indent and its
	 * index, recursing with two more spaces; a folder holding two files gives three lines, the
	 * children prefixed 0 and 1.
	 */
	public String toString(String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent);
		sb.append(name).append(isImage ? ": (image), " : ": ");
		sb.append("relPath=").append(relPath).append(", absPath=").append(absPath).append(", children=").append(children == null ? "0" : ""+children.size());
		if(children != null){
			sb.append("\n");
			for(int i=0; i<children.size(); i++){
				FileRepresentative child = children.get(i);
				sb.append(indent).append(i).append(child.toString(indent+"  ")).append(i<children.size()-1 ? "\n" : "");
			}
		}
		return sb.toString();
	}
	
}
