package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * An action that shows the file select dialog and sets the result
 * on the popup's target component.
 */
class BrowseAction extends AbstractAction
{
	private final JTextField target;
	private final JFileChooser dialog;

	/**
	 * Creates and fully initializes a BrowseAction that can select a file.
	 */
	BrowseAction(final JTextField target)
	{
		this(target, false);
	}

	/**
	 * Creates an equivalent to {@link #BrowseAction(JTextField)}
	 * but with a possibility of choosing a file filter.
	 */
	BrowseAction(final JTextField target, final FileFilter filter)
	{
		// The filter is added alongside the chooser's default accept-all filter, not in place of
		// it.
		this(target, false);
		if (filter != null) dialog.addChoosableFileFilter(filter);
	}

	/**
	 * Creates and initializes a BrowseAction that selects a directory if
	 * selectDir is true, or a file otherwise.
	 * @param aTarget Text field that contains the path of the file/directory
	 */
	BrowseAction(final JTextField aTarget, final boolean selectDir)
	{
		super("Browse...");
		target = aTarget;
		dialog = new JFileChooser();
		dialog.setFileSelectionMode(selectDir ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		dialog.setMultiSelectionEnabled(false);
	}

	public void actionPerformed(final ActionEvent event)
	{
		// Picks a starting directory. Relative paths resolve against APP_HOME, then the path walks
		// up to the nearest existing directory, falling back to APP_HOME. Example:
		// "maps/old/x.map", where only "maps" exists, starts in APP_HOME/maps.
		File file = new File(target.getText());

		// if we have a relative path, resolve it against the application home
		if (!file.isAbsolute()) file = new File(GUIApp.APP_HOME, target.getText());
		// now while we don't have an existing folder (or a null folder), go up
		while (file != null && !file.isDirectory()) file = file.getParentFile();
		// if we've gone up to the root, set some resonable location
		if (file == null) file = GUIApp.APP_HOME;

		/*
		 * If we are selecting a directory, we go up one more directory,
		 * because we came here to examine the contents of a directory.
		 * But of course if we've ended up at the application home, don't do it!
		 */
		if (!file.equals(GUIApp.APP_HOME) && dialog.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
			// This is null for a filesystem root, and setCurrentDirectory(null) opens the
			// chooser's default directory.
			file = file.getParentFile();
		}

		dialog.setCurrentDirectory(file);
		// Cancelling leaves the text field unchanged.
		if (dialog.showOpenDialog(target) == JFileChooser.APPROVE_OPTION) {
			target.setText(dialog.getSelectedFile().getPath());
		}
	}
}
