/* Stand-in for the host platform: the outcome of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The error messages of an operation, each with the number of its bill; success when there are
 * none.
 */
public class OperationResult {
    private final List<Message> messages = new ArrayList<>();

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public void addMessage(String billNo, String text) {
        messages.add(new Message(billNo, text));
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** One error of one bill. */
    public static class Message {
        private final String billNo;
        private final String text;

        Message(String billNo, String text) {
            this.billNo = billNo;
            this.text = text;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getText() {
            return text;
        }
    }
}
