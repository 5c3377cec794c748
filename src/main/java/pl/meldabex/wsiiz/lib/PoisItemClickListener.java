/*
 * Callback interface; implementers receive the Room object passed for a clicked item.
 */
package pl.meldabex.wsiiz.lib;

import pl.meldabex.wsiiz.data.entities.Room;

public interface PoisItemClickListener {
    void OnPoisItemClicked(Room room);
}
