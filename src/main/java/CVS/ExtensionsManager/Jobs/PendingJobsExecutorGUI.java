package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Resources.AddInRes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 
 * This is a dialog that should be displayed while an IJob is performed
 * by JobExecutor. It shows a message with the download percentage. the message is 
 * changed by calls from other IJobs or JobExecutor itself. 
 * 
 */
public class PendingJobsExecutorGUI
	extends JDialog
	implements ExtensionsManager.ITaskObserver, ActionListener
{
	private GradientPanel 	messagePanel;
	private JLabel			messageLabel;
	private JButton			cancelButton;
	
	private int				progress;
	private int 			tasklength;
    private int				operation;
    
    private IJob 				job = null;		// job to be performed.
    
	/**
	 * The dialog is undecorated and has no title bar, so GradientPanel's mouse handlers are what
	 * let the user drag it.
	 */
	public PendingJobsExecutorGUI()
	{
		super();
		setLocationRelativeTo(null);
		setUndecorated(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildContentPane();
		pack();
	}
	
	private void buildContentPane()
	{
		// Also called again from setJob, so existing content is cleared first. The rebuilt label
		// starts empty until the next operation message.
		getContentPane().removeAll();
		validate();
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("Cancel");
		
		messageLabel = new JLabel("");
		Font font = messageLabel.getFont();
		if(font!=null)
		{
			font = font.deriveFont(12.0f);
			if(font!=null)	messageLabel.setFont(font);
		}
		messageLabel.setIconTextGap(5);
		messageLabel.setForeground(Color.WHITE);
		messageLabel.setIcon(AddInRes.getIcon(AddInRes.PROGRESS));

		JPanel content = new JPanel();
		messagePanel = new GradientPanel();
		messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messagePanel.setLayout(new GridLayout(1,1));
		messagePanel.add(messageLabel);
		messagePanel.setOpaque(false);

		content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
		content.add(messagePanel, BorderLayout.CENTER);
		content.add(cancelButton);

		setForeground(Color.WHITE);

		getContentPane().add(content);
		validate();
	}
	
	
	@Override
	public void taskStarted()								// show dlg 
	{
		setVisible(true);
	}
	
	@Override
	public void taskStopped()								// hide dlg
	{
		setVisible(false);
	}
	
	@Override
	public void taskProgress(final int progress)	// progress - current number of files/bytes downloaded
	{
		// Values outside 0..tasklength are dropped. Example: 30 of 120 gives 25%. With tasklength
		// 0 only progress 0 passes, and 0/0 as a double is NaN, which casts to 0.
		if(progress<0 || progress>tasklength) return;			// skip invalid messages	
		final int p = (int)(progress*100.0/tasklength);
		this.progress = progress;
		
		// Only the download operation shows a percentage. Other operations still record progress
		// but leave the label text alone.
		if(operation!=ExtensionsManager.OP_DOWNLOAD) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void	run()
			{
				// Cuts off the previous "...N%" suffix before appending the new one, so
				// "Downloading...40%" becomes "Downloading...55%". A "..." at the very start of
				// the text is not treated as a suffix.
				String l = messageLabel.getText();		// update the text with current percent of download
				int i = l.indexOf("...");
				if(i>0) l = l.substring(0, i);
				l += "..." + p + "%";
				messageLabel.setText(l);
				PendingJobsExecutorGUI.this.pack();					
			}
		});
	}
	
	@Override
	public void setTaskLength(int length)		// length - number of operations that will be performed (number of files to downlod)
	{
		// This is the denominator for taskProgress; progress values above it are ignored.
		tasklength = length;
	}
		
	@Override
	public void operationStarted(final int opId, final String messageStr)
	{
		// Fields are set on the calling thread. The label is changed through invokeLater because
		// Swing components are touched only on the event dispatch thread.
		operation = opId;
		progress = 0;
		SwingUtilities.invokeLater(new Runnable() {
			public void	run()
			{
				if(messageStr!=null && messageStr.length()>0)
					messageLabel.setText(messageStr);
				else
					messageLabel.setText("...");				
				PendingJobsExecutorGUI.this.pack();
				PendingJobsExecutorGUI.this.setLocationRelativeTo(null);
			}
		});
	}
	
	@Override
	public void operationStopped(final int opId, final String messageStr)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void	run()
			{
				if(messageStr!=null && messageStr.length()>0)
					messageLabel.setText(messageStr);
				else
					messageLabel.setText("...");				
				PendingJobsExecutorGUI.this.pack();
				PendingJobsExecutorGUI.this.setLocationRelativeTo(null);
			}
		});
	}
	
	@Override
	public void operationFailed(final int opId, final String messageStr)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void	run()
			{
				if(messageStr!=null && messageStr.length()>0)
					messageLabel.setText("Operation Failed: " + messageStr);
				else
					messageLabel.setText("...");				
				PendingJobsExecutorGUI.this.pack();
				PendingJobsExecutorGUI.this.setLocationRelativeTo(null);
			}
		});
	}
	
	@Override
	public void setRestartText(String messageStr)
	{
	}

	@Override
	public void setJob(IJob job)
	{
		// Detaching first stops the previous job from reporting into this dialog before the new
		// job is attached.
		if(this.job!=null) {
			this.job.detachGUI();		// GUI detach from current job;
			this.job = null;
		}
		this.job = job;				// current job
		progress = 0;
		if(job!=null)		job.attachGUI(this);
		// Rebuilding clears the message label for the new job.
		SwingUtilities.invokeLater(new Runnable() {
			public void	run()
			{
				buildContentPane();
			}
		});
	}

	@Override
	public IJob getJob()
	{
		return job;
	}

	@Override
	public void	cancel()
	{
		if(job!=null)	job.cancel();
	}

	@Override
	public boolean isCanceled()
	{
		return job.canceled();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if ("Cancel".equals(command))	cancel();	
	}
	
	/**
	 * 
	 * This class is just a JPanel that will display a horizontal gradient
	 * background with a perpendicular gradient on the top, right corner of the panel.
	 * The panel can be dragged with the mouse to move the dialog.
	 */
	private class GradientPanel
		extends JPanel
		implements MouseListener, MouseMotionListener
	{   
		
		private int mouseDeltaX = 0;
		private int mouseDeltaY = 0;
		
		private GradientPanel()
		{
			super();
			setForeground(Color.WHITE);
			Color bk = new Color(0, 80, 180).darker();
			setBackground(bk);
			
			addMouseListener(this);
			addMouseMotionListener(this);
		}
	    /**
	     * This is called whenever the JPanel needs to be drawn.
	     */
		public void paintComponent(Graphics g) 
		{
			super.paintComponent(g);
			Dimension size = getSize();
			boolean shouldUpdateG2DComponents = true;
	        
			GradientPaint fillPaint = null;
			GradientPaint rightCornerPaint = null;
			Rectangle2D 	rectShape = null;
			Ellipse2D		ellipseShape = null;
			
			if(shouldUpdateG2DComponents) {
				shouldUpdateG2DComponents = false;
	            
				Color bgColor = getBackground();
				// The background gradient runs left to right, from darker to brighter, across the
				// whole panel.
				fillPaint = new GradientPaint(0, size.height/2, bgColor.darker(),  size.width, size.height/2, bgColor.brighter());
				rightCornerPaint = new GradientPaint(size.width/2, 0, bgColor, size.width/2, size.height/2, bgColor.brighter());
				// Covers the top half from the middle rightwards. Its width reaches past the panel
				// edge and is cut off there.
				rectShape = new Rectangle2D.Double(size.width/2, 0, size.width, size.height/2);
				ellipseShape = new Ellipse2D.Double(0, 0, size.width, size.height);
			}

			Graphics2D g2D = (Graphics2D)g;
			if(fillPaint!=null) {
				g2D.setPaint(fillPaint);					// draw the horizontal gradient background.
				g2D.fillRect(0, 0, size.width, size.height);
			}
			if(rightCornerPaint!=null) {					// draw the arc from the right corner.
				Shape oldClip = g2D.getClip();
				g2D.setClip(rectShape);
				g2D.setPaint(rightCornerPaint);
				g2D.fill(rectShape);
				// setClip replaces the clip rather than intersecting it, so the inscribed ellipse
				// repaints the background gradient over most of the rectangle. The vertical
				// gradient survives only in the top right corner outside the ellipse, which draws
				// the arc.
				g2D.setClip(ellipseShape);
				g2D.setPaint(fillPaint);
				g2D.fill(ellipseShape);
				// Restored so that later painting of child components is not limited to the
				// ellipse.
				g2D.setClip(oldClip);
			}
		}
		
		
		@Override
		public void mouseClicked(MouseEvent me) {}
		@Override
		public void mouseEntered(MouseEvent me) {}
		@Override
		public void mouseExited(MouseEvent me) {}
		
		@Override
		public void mousePressed(MouseEvent me)
		{
			Rectangle windowBounds = PendingJobsExecutorGUI.this.getBounds();
			// Example: panel at screen (110, 210), click at (5, 5) in the panel, window at (100,
			// 200) gives a delta of (15, 15). Dragging then keeps the cursor that far from the
			// window's top left corner.
			Point location = getLocationOnScreen();
			
			// save the position of the cursor relative to the location of the top, left corner of the dialog window
			mouseDeltaX = location.x + me.getX() - windowBounds.x;
			mouseDeltaY = location.y + me.getY() - windowBounds.y;
		}	

		@Override
		public void mouseReleased(MouseEvent me)
		{
			// reset the delta so that the dialog no longer follows the mouse
			mouseDeltaX = 0;
			mouseDeltaY = 0;
		}

		@Override
		public void mouseDragged(MouseEvent me)
		{
			// get the top, left corner of the window
			Rectangle windowBounds = PendingJobsExecutorGUI.this.getBounds();	

			// The new window origin is the cursor's screen position minus the saved delta; the
			// size is kept.
			Point location = getLocationOnScreen();
			
			// move the dialog window to the new location
			PendingJobsExecutorGUI.this.setBounds(location.x + me.getX() - mouseDeltaX,
				location.y + me.getY() - mouseDeltaY,
				windowBounds.width,
				windowBounds.height);
			
		}

		@Override
		public void mouseMoved(MouseEvent me) { }		
	}

	private boolean isReleased = false;
	public void release()
	{
		// The guard makes repeated calls no-ops. This drops the components and the job reference
		// but does not hide or dispose the dialog.
		if(!isReleased) {
			isReleased = true;
			messageLabel.setIcon(null);
			messagePanel.removeAll();
			getContentPane().removeAll();
			removeAll();
			if(job!=null) job = null;
		}
	}
	
}
