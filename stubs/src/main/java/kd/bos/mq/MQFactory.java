// Stand-in for the host platform's MQFactory: in-process queues keyed by region and queue name.
// A published message is delivered at once to the consumer registered for its queue (register(), called by
// the runner); without one it waits and is delivered on registration. Every message keeps its state
// (queued, acked, denied, delivered when the consumer answered neither) for the runner to print.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, MessageConsumer> CONSUMERS = new LinkedHashMap<>();
    private static final List<Message> MESSAGES = new ArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                Message sent = new Message(region, queue, message);
                MessageConsumer consumer;
                synchronized (MQFactory.class) {
                    MESSAGES.add(sent);
                    consumer = CONSUMERS.get(queue);
                }
                if (consumer != null) {
                    deliver(consumer, sent);
                }
            }

            @Override
            public void close() {
                // Nothing is held open.
            }
        };
    }

    /** Registers the consumer of a queue and hands it the messages that are waiting there. */
    public static void register(String queue, MessageConsumer consumer) {
        List<Message> waiting = new ArrayList<>();
        synchronized (MQFactory.class) {
            CONSUMERS.put(queue, consumer);
            for (Message message : MESSAGES) {
                if (queue.equals(message.queue) && "queued".equals(message.state)) {
                    waiting.add(message);
                }
            }
        }
        for (Message message : waiting) {
            deliver(consumer, message);
        }
    }

    /** Forgets the messages of an earlier run; used by the runner. */
    public static synchronized void clear() {
        MESSAGES.clear();
    }

    /** Every message published in this run: id, region, queue, body and state. */
    public static synchronized List<Map<String, Object>> messages() {
        List<Map<String, Object>> result = new ArrayList<>(MESSAGES.size());
        for (Message message : MESSAGES) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", message.id);
            row.put("region", message.region);
            row.put("queue", message.queue);
            row.put("body", message.body);
            row.put("state", message.state);
            result.add(row);
        }
        return result;
    }

    private static void deliver(MessageConsumer consumer, Message message) {
        synchronized (MQFactory.class) {
            message.state = "delivered";
        }
        consumer.onMessage(message.body, message.id, false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
                synchronized (MQFactory.class) {
                    message.state = "acked";
                }
            }

            @Override
            public void deny(String messageId) {
                synchronized (MQFactory.class) {
                    message.state = "denied";
                }
            }
        });
    }

    private static final class Message {
        private final String id = String.valueOf(IDS.incrementAndGet());
        private final String region;
        private final String queue;
        private final Object body;
        private String state = "queued";

        Message(String region, String queue, Object body) {
            this.region = region;
            this.queue = queue;
            this.body = body;
        }
    }
}
