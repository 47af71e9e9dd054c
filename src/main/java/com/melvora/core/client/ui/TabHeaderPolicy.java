/*
 * Rejects blank lines and lines made only of dash-like rule characters.
 */
package com.melvora.core.client.ui;

final class TabHeaderPolicy {
  private TabHeaderPolicy() {}

  static boolean meaningful(String line) {
    return !line.isBlank() && !line.matches("[\\s─━═_—–=\\-]+");
  }
}
