/*
 * Started in the constructor, a background thread repeatedly deletes plain files in
 * ReportBuilder.saveReportPath whose names begin with a timestamp older than
 * ReportBuilder.deleteTimeOut seconds. It sleeps ReportBuilder.deleteTimeOutThread seconds between
 * scans and stops once close is called.
 */
package reportbuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlwayDeleteFile implements Runnable{
    private volatile Thread thread = new Thread(this);
    
    public AlwayDeleteFile(){
        thread.start();
    }
    
    /**
     * Nulling the field stops the loop in run even when the interrupt lands during sleep, because
     * the swallowed InterruptedException clears the interrupted flag.
     */
    public void close(){
        try{
            thread.interrupt();
        }catch(Exception ex){}
        thread = null;
    }
    @Override
    public void run() {
        try{
            while(thread != null && !thread.isInterrupted()){
                try{
                    deleteAllFileInFolder();
                }catch(Exception ex){}
                try{
                    Thread.sleep(ReportBuilder.deleteTimeOutThread * 1000);
                }catch(Exception ex){}
            }
        }catch(Exception ex){}
    }
    private void deleteAllFileInFolder() throws Exception{
        Date dateNow = new Date();
        File reportFolder = new File(ReportBuilder.saveReportPath);

        for(File fileEntry : reportFolder.listFiles()){
            try{
                if(fileEntry.isDirectory()) continue;
                String reportName = fileEntry.getName();
                // Names over 20 characters must start with yyyyMMddHHmmss, or parse throws and the
                // file is skipped. With deleteTimeOut 3600, a stamp two hours old gives 7200
                // seconds, so the file is deleted.
                if(reportName.length()>20){
                    String subStr = reportName.substring(0, 14);
                    String format = "yyyyMMddHHmmss";
                    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                    Date date1 = dateFormat.parse(subStr);
                    long seconds = (dateNow.getTime() - date1.getTime())/1000L;
                    if(seconds>ReportBuilder.deleteTimeOut){
                        ReportBuilder.writeMessage("Delete timeout file - " + fileEntry.getName() + "\r\n");
                        fileEntry.delete();
                    }
                }
            }catch(Exception ex){}
        }
    }
}
