/*
 * Callbacks for a matched contact item: its blocked state was toggled, or it was tapped at a list
 * position.
 */
package br.com.draroren.pics4date.model;

public interface OnMatchItemClickListener {
    void OnContactBlockClickListener(Contact contact, boolean newState);
    void OnContactClickListener(Contact contact, int itemPosition);
}
