package com.ca.endevor.model;

import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the controllers that announce changes to viewers and show a processing indication: an
 * animation whose frames (resourcesArray) are shown one after the other, each for its time in
 * delayArray, on a viewer element until the element is no longer processing.
 */
public abstract class AbstractProcessingSupport
{
	private static final int DEFAULT_DELAY = 100;

	protected PropertyChangeSupport pcs;
	protected int numberOfResources = 0;
	/**
	 * Display time of each frame in milliseconds.
	 */
	protected int[] delayArray = new int[0];
	protected Image[] resourcesArray = new Image[0];

	/**
	 * Current frame of each element being animated; used on the UI thread only.
	 */
	private final Map<IProcessIndicationElement, Integer> frames = new HashMap<IProcessIndicationElement, Integer>();

	protected AbstractProcessingSupport()
	{
		this.pcs = new PropertyChangeSupport(this);
	}

	/**
	 * Loads the animation frames into resourcesArray and their display times into delayArray, and
	 * sets numberOfResources. Called on the UI thread before the first animation.
	 */
	protected abstract void loadResourceArrays();

	/**
	 * Starts the processing animation on the element (UI thread). The element is relabelled with
	 * each frame until isProcessing() answers false, then once more without the indication. An
	 * element already animated is left alone.
	 */
	public void startIndicationOnElement(final StructuredViewer viewer, final IProcessIndicationElement element)
	{
		if (viewer == null || element == null || this.frames.containsKey(element))
		{
			return;
		}
		if (this.numberOfResources == 0)
		{
			loadResourceArrays();
		}
		if (this.numberOfResources == 0 || this.resourcesArray == null || this.resourcesArray.length == 0)
		{
			return;
		}
		this.frames.put(element, Integer.valueOf(0));
		showFrame(viewer, element);
	}

	/**
	 * Shows the current frame and schedules the next one.
	 */
	private void showFrame(final StructuredViewer viewer, final IProcessIndicationElement element)
	{
		if (viewer.getControl() == null || viewer.getControl().isDisposed())
		{
			this.frames.remove(element);
			return;
		}
		if (!element.isProcessing())
		{
			this.frames.remove(element);
			viewer.update(element, null);
			return;
		}
		int frame = this.frames.get(element).intValue();
		viewer.update(element, null);
		int delay = frame < this.delayArray.length && this.delayArray[frame] > 0 ? this.delayArray[frame] : DEFAULT_DELAY;
		this.frames.put(element, Integer.valueOf((frame + 1) % Math.min(this.numberOfResources, this.resourcesArray.length)));
		viewer.getControl().getDisplay().timerExec(delay, new Runnable()
		{
			@Override
			public void run()
			{
				showFrame(viewer, element);
			}
		});
	}

	/**
	 * For label providers (UI thread).
	 *
	 * @return the frame to show on the element now, or null when it is not animated
	 */
	public Image getIndicationImage(Object element)
	{
		Integer frame = this.frames.get(element);
		if (frame == null || frame.intValue() >= this.resourcesArray.length)
		{
			return null;
		}
		return this.resourcesArray[frame.intValue()];
	}
}
