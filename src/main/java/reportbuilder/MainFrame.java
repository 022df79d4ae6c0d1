/*
 * Opens the program's window, a read-only 25 by 80 text area kept in the static
 * ReportBuilder.textArea1, and then listens for requests on a background thread. Closing the
 * window exits the program.
 */
package reportbuilder;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MainFrame extends JFrame implements Runnable {

  public MainFrame() {
    super("iReport Builder");
    // The area is set before the listener thread starts at the end of the constructor, so workers
    // started from run find it already assigned.
    ReportBuilder.textArea1 = new JTextArea(25, 80);
    ReportBuilder.textArea1.setEditable(false);
    add(new JScrollPane(ReportBuilder.textArea1));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pack();
    new AlwayDeleteFile();
    new Thread(this).start();
  }

  // Request listener: each accepted socket is handed to a WorkerRunnable on a thread of its own
  public void run() {
    try {
      // One ConnectionIndex is built per listener and shared by every worker it starts.
      ConnectionIndex conIndex = new ConnectionIndex();
      ServerSocket serverSocket = new ServerSocket(ReportBuilder.portNumber);
      while (true) {
        Socket clientSocket = serverSocket.accept();
        new Thread(new WorkerRunnable(conIndex, clientSocket, "iReport Builder")).start();
      }
    } catch (Exception ex) {
      // Any failure, such as the port already in use, ends the accept loop for good. It is only
      // logged, and no later request is accepted.
      ReportBuilder.writeMessage("ERR:Listener port " + ReportBuilder.portNumber + " :: " + ex.getMessage());
    }
  }
}
