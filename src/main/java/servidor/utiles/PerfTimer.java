/*
 * Runs a task on its own thread each time more than lapso milliseconds have passed since the last
 * run, until stop sets the flag. Between checks the thread sleeps 100 ms, so runs can come up to
 * about 100 ms late. Exceptions from the task are printed and the loop goes on.
 */
package servidor.utiles;


public class PerfTimer
{
	private final long      lapso;
	private final Runnable  task;
	private Thread                 hiloTimer;
	private double msecActual;
	private volatile boolean parar = false;
	
	public PerfTimer(int lapso, Runnable task)
	{
		this.lapso = lapso;
		this.task  = task;
	}

	public void start()
	{
		hiloTimer = new PerfTimerThread();
		msecActual = 0;
		parar = false;
		hiloTimer.start();
	}
	
	public void stop()
	{
		parar = true;
	}
	
	class PerfTimerThread extends Thread
	{
		
	@Override
	public void run()
	{
		while (!parar)
		{
			// Current time in milliseconds taken from nanoTime.
			double ahora = (double) System.nanoTime() / 1000000;
			if (ahora - msecActual > lapso)
			{
				msecActual = ahora;	
				try { task.run(); } catch (Exception exc) { exc.printStackTrace(); }
			}
			else
				try 
				{
					Thread.interrupted();
					sleep(100);
				} catch (Exception exc) { exc.printStackTrace(); }
		}
	}
	
	}
}
