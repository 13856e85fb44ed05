/*
 * Demo Swing window that drives the extensions manager. main sets the system look and feel and
 * builds the frame. If the manager is available, main registers a listener that shows the window
 * once initialization completes or fails, then starts initialization. Otherwise only a message box
 * appears and the frame is never shown. One button opens the manager's dialog and the other
 * installs one fixed extension id. The install reports progress to a TaskObserver panel, which
 * logs each callback to stdout and moves its progress bar.
 */
package CVS;

import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Jobs.IJob;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class DummyApplication extends JFrame {
	/**
	 * Progress panel passed to the manager as the task observer. It keeps the job currently
	 * attached to it so the Cancel button can forward to that job.
	 */
	class TaskObserver extends JPanel implements ExtensionsManager.ITaskObserver {

		private JProgressBar progBar = new JProgressBar();
		private JButton cancelBtn = new JButton("Cancel");
		private int length=0;
		private IJob job;

		public TaskObserver() {
			this.setLayout(new BorderLayout());
			this.add(this.progBar, BorderLayout.CENTER);
			this.add(this.cancelBtn, BorderLayout.EAST);
			// Packs the enclosing frame from inside the panel constructor; the frame constructor
			// packs again after all content is added.
			DummyApplication.this.pack();

			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TaskObserver.this.cancel();
				}
			});
		}

		@Override
		public void setRestartText(String text) {		}

		@Override
		public void cancel() {
			if (job!=null) job.cancel();
		}

		/**
		 * Reports false when no job is attached or the job says it cannot be canceled; only then
		 * is the job's own flag consulted.
		 */
		public boolean isCanceled() {
			if (job!=null) {
				if (job.canBeCanceled()) {
					return job.canceled();
				}
			}
			return false;
		}

		/**
		 * Detaches the previous job before attaching the new one, so at most one job holds this
		 * panel; passing null only detaches.
		 */
		public void setJob(IJob job) {
			if (this.job!=null) {
				this.job.detachGUI();
				this.job=null;
			}
			this.job=job;
			if (this.job!=null) {
				this.job.attachGUI(this);
			}
		}

		public IJob getJob() {
			return job;
		}

		@Override
		public void release() {}

		public void operationStarted(int id, String operationId) {
			System.out.println(getIdName(id) + " Operation started: "+operationId);
		}

		public void operationStopped(int id, String operationId) {
			System.out.println(getIdName(id) + " Operation stopped: "+operationId);
		}

		public void operationFailed(int id, String errorInfo) {
			System.out.println(getIdName(id) + " Operation Failed: "+errorInfo);
		}

		/**
		 * Swing components must be changed on the event dispatch thread, so the bar update is
		 * queued there while the log line prints on the calling thread. With length 200, progress
		 * 50 prints "50 of 200" and fills a quarter of the bar.
		 */
		public void taskProgress(final int progress) {
			System.out.println("Task Progress: "+progress +" of "+this.length);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					TaskObserver.this.progBar.setValue(progress);
				}
			});
		}
		
		/**
		 * Maps the operation codes to log labels; any other code gives an empty label.
		 */
		private String getIdName(int id) {
			switch(id) {
			case ExtensionsManager.OP_SERVER_CONNECT:
				return "OP_SERVER_CONNECT";
			case ExtensionsManager.OP_DOWNLOAD:
				return "OP_DOWNLOAD";
			case ExtensionsManager.OP_INSTALL:
				return "OP_INSTALL";
			case ExtensionsManager.OP_UNINSTALL:
				return "OP_UNINSTALL";
			}
			return "";
		}

		/**
		 * Stores the length only for the progress log line and sets the bar range to 0..length on
		 * the event thread.
		 */
		public void setTaskLength(final int length) {
			this.length=length;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					TaskObserver.this.progBar.setMinimum(0);
					TaskObserver.this.progBar.setMaximum(length);
				}
			});	
			System.out.println("Task Length: " + length );			
		}

		/**
		 * Starts true, so isRunning reports true even before taskStarted is called.
		 */
		private boolean isRunning=true;
		public void taskStarted() {
			System.out.println("Task Started");
			this.isRunning=true;
		}

		public void taskStopped() {
			System.out.println("Task Stopped");
			this.isRunning=false;
		}
		
		public boolean isRunning() {
			return isRunning;
		}
	}

	/**
	 * Same singleton instance that main configures and initializes.
	 */
	private DummyCVSExtensionsManager extmgr = DummyCVSExtensionsManager.get();
	/**
	 * Declared as the interface but cast to JPanel when added to the layout, which works because
	 * TaskObserver is a JPanel.
	 */
	private ExtensionsManager.ITaskObserver observer = new TaskObserver();


	public Object mutex = new Object();

	@SuppressWarnings("serial")
	public DummyApplication() {
		final JPanel content = new JPanel();
		content.setLayout(new BorderLayout());

		final JButton btn = new JButton("Run Extensions Application"); 
		final JButton btnInstall = new JButton("Install from Wizard"); 

		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Opens the manager dialog modally with no parent window; the call does nothing
				// while the manager is unavailable.
				extmgr.showDialog(null, true);
			}
		});

		content.add((JPanel)observer, BorderLayout.SOUTH);

		btnInstall.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				install();
			}

		});

		JPanel buttonsPanel = new JPanel();

		buttonsPanel.add(btn);
		buttonsPanel.add(btnInstall);

		content.add(buttonsPanel, BorderLayout.CENTER);

		this.getContentPane().add(content);

		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.pack();
		this.setLocationRelativeTo(null);

	}

	/**
	 * The wrapper ignores this call when the manager is unavailable, so the button then has no
	 * effect.
	 */
	private void install() {
		String id="mdp_cqg";
		extmgr.install(id, observer);
	}

	public static void main(String[] args) {		

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e_) {
			e_.printStackTrace();
		}

		// The frame is built before the availability check but is only made visible from the
		// listener callbacks.
		final DummyApplication dummy = new DummyApplication();
		if (DummyCVSExtensionsManager.get().isAvailable()) {
			DummyCVSExtensionsManager.get().setListener(new DummyCVSExtensionsManager.IListener() {

				@Override
				public void onInitComplete( boolean applicationNeedsRestart) {
					dummy.setVisible(true);
				}

				@Override
				public void onInitFail(Throwable t) {
					System.out.println("EM initialization FAILED.");
					dummy.setVisible(true);
				}					
			});
			// Passes no GUI observer for startup initialization; the listener registered above
			// must be set first so the completion callback reaches it.
			DummyCVSExtensionsManager.get().initAtStartup(null);
		} else {
			JOptionPane.showMessageDialog(null,"CVSExtensionsManager is not available");
		}
	}
}
