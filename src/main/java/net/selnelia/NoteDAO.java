package net.selnelia;

import java.util.List;

import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;

public interface NoteDAO
{
    List<Note> findAllNotes(DirtyObject.DirtyStatus status);

	void saveNote(Note note);

	/**
	 * maxLimit caps the number of items loaded; null, as the note screen passes, loads them all.
	 */
	Note findNoteById(String noteId, Integer maxLimit);

    void deleteNow(String noteId);

	void deleteLater(String noteId);

	/**
	 * The target id comes first, followed by any number of other note ids.
	 */
	void mergeNotes(String targetNoteId, String... otherNotes);

    int findNumTotalItems(String noteId);
}
