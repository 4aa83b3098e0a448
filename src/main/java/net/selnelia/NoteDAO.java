package net.selnelia;

import java.util.List;

import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;

public interface NoteDAO
{
    List<Note> findAllNotes(DirtyObject.DirtyStatus status);

	void saveNote(Note note);

	/**
	 * storeId may be null, as the note screen passes.
	 */
	Note findNoteById(String noteId, Integer storeId);

    void deleteNow(String noteId);

	void deleteLater(String noteId);

	/**
	 * The target id comes first, followed by any number of other note ids.
	 */
	void mergeNotes(String targetNoteId, String... otherNotes);

    int findNumTotalItems(String noteId);
}
