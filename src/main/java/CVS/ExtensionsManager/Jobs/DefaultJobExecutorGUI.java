/*
 * Swing panel that shows one job's status message, a restart message and a progress bar with an
 * optional Cancel button, and receives status and progress callbacks from the job and its
 * executor. Every callback hands its UI change to the event dispatch thread with invokeLater, so
 * it may be called from a worker thread. setJob and setTaskLength rebuild the whole panel, and the
 * Cancel button appears only when the current job reports it can be canceled.
 */
package CVS.ExtensionsManager.Jobs;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DefaultJobExecutorGUI extends JPanel implements ActionListener,
		IJobExecutorGUI, JobExecutor.IJobExecutorListener {

	private JPanel messagePanel;
	private JLabel messageLabel;
	private JLabel restartLabel;
	private JPanel downloadPanel;
	private JProgressBar progressBar;
	private JButton cancelButton;
	private int progress;
	/**
	 * Set on the calling thread but read later inside the queued runnables, which compare progress
	 * against it.
	 */
	private int tasklength;
	private IJob job;

	/**
	 * Constructor.
	 */
	public DefaultJobExecutorGUI() {
		super();
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("Cancel");

		messageLabel = new JLabel("");
		messageLabel.setIconTextGap(5);

		restartLabel = new JLabel("");
		restartLabel.setIconTextGap(5);

		progressBar = new JProgressBar();
		buildContentPane();
	}

	/**
	 * Discards and recreates the child panels, so it must run after job and tasklength are set for
	 * the button and bar to reflect them; the labels, button and progress bar themselves persist
	 * across rebuilds.
	 */
	private void buildContentPane() {
		removeAll();
		validate();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		JPanel content = new JPanel();

		messagePanel = new JPanel();
		messagePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		messagePanel.add(messageLabel);
		messagePanel.add(Box.createVerticalStrut(3));
		messagePanel.add(restartLabel);
		messagePanel.setOpaque(false);
		messagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		downloadPanel = new JPanel();
		downloadPanel.setLayout(new BoxLayout(downloadPanel,
				BoxLayout.X_AXIS));

		downloadPanel.add(progressBar);
		if (job != null) {
			if (job.canBeCanceled()) {
				downloadPanel.add(Box.createHorizontalStrut(5));
				downloadPanel.add(cancelButton);
			}
		}

		// Resets the visible state: with zero progress the restart label shows and the download
		// panel is hidden.
		taskProgress(0);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(messagePanel);
		content.add(Box.createVerticalGlue());
		content.add(downloadPanel);
		setForeground(Color.WHITE);
		this.add(content);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if ("Cancel".equals(command)) {
			cancel();
		}
	}

	@Override
	public IJob getJob() {
		return job;
	}

	@Override
	public void setJob(IJob job) {
		// The previous job is detached first so it stops reporting to this panel before the new
		// one attaches.
		if (this.job != null) {
			this.job.detachGUI();
			this.job = null;
		}
		this.job = job;
		progress = 0;
		if (job != null) {
			job.attachGUI(this);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				buildContentPane();
			}
		});
	}

	@Override
	public void cancel() {
		if (job != null) {
			job.cancel();
		}
	}

	@Override
	public boolean isCanceled() {
		return job.canceled();
	}

	// Listener methods.
	public void operationStarted(int opId, final String messageStr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (messageStr != null && messageStr.length() > 0) {
					messageLabel.setText(messageStr);
				} else {
					messageLabel.setText(messageStr);
				}
			}
		});
	}

	public void operationStopped(int opId, final String messageStr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (messageStr != null && messageStr.length() > 0) {
					messageLabel.setText(messageStr);
				} else {
					messageLabel.setText(messageStr);
				}
			}
		});
	}

	public void operationFailed(int opId, final String messageStr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (messageStr != null && messageStr.length() > 0) {
					messageLabel.setText("Operation Failed: " + messageStr);
				} else {
					messageLabel.setText(messageStr);
				}
				// After a failure the progress area stays hidden until a later progress update
				// shows it again.
				downloadPanel.setVisible(false);
			}
		});
	}

	public void setRestartText(final String messageStr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				restartLabel.setText(messageStr);
			}
		});
	}

	public void taskStarted() {
	}

	public void taskStopped() {
	}

	@Override
	public void taskProgress(int progress) {
		this.progress = progress;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The runnable reads the parameter, not the field. With tasklength 100, progress
				// 40 makes the panel visible and swaps the restart label for the progress area if
				// the area was hidden; progress 0 or 100 shows the restart label and hides the
				// progress area.
				if (progress > 0 && progress < tasklength) {
					if (progress < tasklength) {
						setVisible(true);
						if (downloadPanel != null
								&& !downloadPanel.isVisible()) {
							if (restartLabel != null
									&& restartLabel.isVisible()) {
								restartLabel.setVisible(false);
								downloadPanel.setVisible(true);
							}
						}
					}
				} else {
					if (downloadPanel != null && restartLabel != null) {
						restartLabel.setVisible(true);
						downloadPanel.setVisible(false);
					}
				}
				progressBar.setValue(progress);
			}
		});
	}

	@Override
	public void setTaskLength(int length) {
		tasklength = length;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setMaximum(tasklength);
				progressBar.setMinimum(0);
				buildContentPane();
			}
		});

	}

	private boolean isReleased = false;

	@Override
	public void release() {
		// Guarded by isReleased so repeated calls do nothing; the job reference is dropped without
		// calling detachGUI.
		if (!isReleased) {
			isReleased = true;
			if (job != null) {
				job = null;
			}
			this.removeAll();
		}
	}
}
