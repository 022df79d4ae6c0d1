/*
 * Sends pending SMS messages for one database connection: reads the first enabled gateway
 * configuration, then sends each unposted transaction through SendSMS.send and records the outcome
 * on that row. Each call replaces the static connIn with a new ConnectionIndex and closes it with
 * CloseAll on normal completion. Any exception is printed and ends the run, leaving later rows
 * unposted.
 */
package reportbuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class sendSMSBuilder {
    
    public static ConnectionIndex connIn;
    
    public static void postMessageByConnectionIndex(int index){
        try{
            connIn = new ConnectionIndex();
            Connection conn = connIn.getConnection(index);
            // Register Oracle driver
            String RefNo = null;
            String SeqNo = null;
            try { 
                Class.forName("oracle.jdbc.driver.OracleDriver"); 
            } 
            catch (ClassNotFoundException e) {} 
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select * from SMSCONFIG where enable_flag=1");
            // With no enabled configuration row, nothing is sent.
            if(rs.next()){
                String Sender_code = rs.getString("SENDER_CODE");
                rs.getString("SENDER_NUMBER");
                String Url = rs.getString("URL");
                String User = rs.getString("USER_NAME");
                String Password = rs.getString("USER_PWD");
                
                // Reusing stmt closes the configuration ResultSet; its values were already copied
                // into locals.
                rs = stmt.executeQuery("select * from SMSTRANSACTION "
                    + "where post_flag=0 order by REF_NO asc,seq_no asc");
                while(rs.next()){
                    RefNo = rs.getString("Ref_No");
                    SeqNo = rs.getString("seq_no");
                    String Msn =  rs.getString("TELEPHONE_NUMBER");
                    String text =  rs.getString("MESSAGE_TEXT");
                    String response = SendSMS.send(Url, RefNo, User, Password, Sender_code, Msn, text);   
                    String sqlUpdate = "update SMSTRANSACTION set message_status=?," +
                    "send_status_msg=?,post_flag=1,send_date=sysdate where REF_NO=? and seq_no=?";
                    sqlUpdate = ConnectionIndex.replaceOracle2Mysql(sqlUpdate);
                    PreparedStatement stUpdate  = conn.prepareStatement(sqlUpdate);
                    // Status is 1 when the gateway response contains "success" in any case,
                    // otherwise -1; post_flag=1 keeps the row out of later runs.
                    stUpdate.setInt(1, response.toLowerCase().indexOf("success")>=0?1:-1);
                    stUpdate.setString(2, response);
                    stUpdate.setString(3, RefNo);
                    stUpdate.setString(4, SeqNo);
                    stUpdate.execute();
                    stUpdate.close();
                    // Committing per row keeps each sent message marked even if a later row fails.
                    conn.commit();
                }//end while
            }//end if
            stmt.close();
            
            if (connIn != null) {connIn.CloseAll();}
        }catch(Exception es){
            es.printStackTrace();
        }
        
    }
}
