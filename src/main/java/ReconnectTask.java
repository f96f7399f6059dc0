import java.util.TimerTask;

public final class ReconnectTask extends TimerTask {
	public void run() {
		// Only reconnects while still connecting (state 1), waiting 2.5 s before connecting.
		if(Main.connection.getConnectionState()!=1)
			return;
		Main.connection.close();
		ServerConnection.nextServer();
		try
		{
			Thread.sleep(2500);
		}
		catch(Throwable err) {err.printStackTrace();}
		Main.connect();
	}

}
