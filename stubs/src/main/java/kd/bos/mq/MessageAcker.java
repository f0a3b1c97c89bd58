// Stand-in for the host platform's MessageAcker: the consumer confirms (ack) or rejects (deny) a delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
