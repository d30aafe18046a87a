/*
 * Holds a label text and its background colour as plain strings for the user interface, sent over
 * GWT RPC; both start null and are stored unchecked.
 */
package com.lanrarix.webserver.shared.ui;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * class that stores dynamic ui configuration
 *
 */
public class UIConfiguration implements IsSerializable {
  private String label;
  private String labelBgColour;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabelBgCol() {
    return labelBgColour;
  }

  public void setLabelBgCol(String bgColour) {
    this.labelBgColour = bgColour;
  }
}
