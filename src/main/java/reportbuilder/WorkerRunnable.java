/*
 * Serves one accepted connection: parses conId and rId from the first request line's query string,
 * starts a CreateReport thread with them and, without waiting, replies 200 echoing both values
 * before closing the socket.
 */
package reportbuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Scanner;

public class WorkerRunnable implements Runnable{

	protected Socket clientSocket = null;
	protected String serverText   = null;
	private ConnectionIndex conIndex;

	public WorkerRunnable(ConnectionIndex conIndex, Socket clientSocket, String serverText) {
		this.conIndex = conIndex;
		this.clientSocket = clientSocket;
		this.serverText   = serverText;
	}

	public void run() {
		try {
			InputStream input  = clientSocket.getInputStream();
			OutputStream output = clientSocket.getOutputStream();
			long time = System.currentTimeMillis();

			int conId = -1;
			String reportId = "";
			try{
				Scanner scan = new Scanner(input);
				String qstr = scan.nextLine();
				// Keeps the text after the first '?' up to the first space, so "GET
				// /x?conId=3&rId=R7 HTTP/1.1" gives "conId=3&rId=R7".
				qstr = qstr.substring(qstr.indexOf("?")+1).trim().split(" ")[0];
				String[] qsplit = qstr.split("&");
				for (int i=0;i<qsplit.length;i++){
					// A pair lacking '=' makes keyValue[1] throw, so no report thread starts.
					String[] keyValue = qsplit[i].split("=");

					if (keyValue[0].equals("conId")){
						conId = Integer.parseInt(keyValue[1]);
					}else if (keyValue[0].equals("rId")){
						reportId = keyValue[1];
					}
				}

				(new Thread(new CreateReport(conIndex, conId, reportId))).start();
			}catch (Exception ex){
				ReportBuilder.writeMessage("ERR:HTTP 1.0:: " + ex.getMessage());
			}

			// Sent even after a parse failure, with -1, an empty rId or whatever was parsed before
			// the failure.
			String outputText = "HTTP/1.1 200 OK\n\ncId=" + conId + "&rId=" + reportId;
			output.write(outputText.getBytes());

			output.close();
			input.close();
			System.out.println("Request processed: " + time);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { clientSocket.close(); } catch (IOException e) {}
		}
	}	
}
