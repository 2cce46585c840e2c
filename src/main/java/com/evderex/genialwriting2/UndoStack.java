/*
 * Keeps a stack of edit steps on a CellDocument and undoes all of them at once. push() records
 * each step. A type-0 push first discards older history when it follows a type-1 push or does not
 * land exactly one position before the previous one. undo() replays steps newest first and resets
 * that run tracking; the stack must not be used after release().
 */
package com.evderex.genialwriting2;

import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.LayoutItem;

import java.util.Stack;

public final class UndoStack
{
	private int lastType;
	private int lastPosition;
	public int savedPosition;
	private Stack history;
	
	public int undo(CellDocument document)
	{
		int position = lastPosition;
		final Stack undoSteps = history;
		// Type-0 pushes at 5, 4, 3 leave lastPosition 3; popping re-inserts their entries at 3, 4
		// and 5, restoring the original order, while each type-1 step steps back and removes the
		// cell there.
		int insertPosition = position;
		while (!undoSteps.empty())
		{
			final UndoStep step = (UndoStep)undoSteps.pop();
			final LayoutItem entry = step.entry;
			if (step.type == 0)
			{
				entry.bounds.offsetTo(0, 0);
				document.addCell(entry, insertPosition++);
			}
			else if (step.type == 1)
			{
				--position;
				--insertPosition;
				final LayoutItem removed = document.popCell(insertPosition);
				if (removed != null)
				{
					removed.release();
				}
			}
		}
		savedPosition = position;
		lastPosition = -1;
		lastType = -1;
		return insertPosition;
	}
	
	public void push(int operation, int positionIndex, LayoutItem entry)
	{
		if (lastPosition != -1 && operation == 0)
		{
			if (lastType == 1 || lastPosition - positionIndex != 1)
			{
				clearHistory();
			}
		}
		lastType = operation;
		lastPosition = positionIndex;
		final Stack undoSteps = history;
		undoSteps.push(new UndoStep(this, operation, entry));
	}
	
	public boolean canUndo()
	{
		return !history.isEmpty();
	}
	
	public void clearHistory()
	{
		lastType = lastPosition = -1;
		for (UndoStep tmp : (Stack<UndoStep>)history)
		{
			if (tmp.entry != null)
			{
				tmp.entry.release();
				tmp.entry = null;
			}
		}
		history.clear();
	}
	
	public void release()
	{
		clearHistory();
		history = null;
	}
	
	public UndoStack()
	{
		savedPosition = 0;
		lastType = lastPosition = -1;
		history = new Stack();
	}
}
