package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * Stand-in for the host platform: an entry shown as cards, a card a row; the controls inside a card act on the
 * selected card.
 */
public class CardEntry extends EntryGrid {
}
