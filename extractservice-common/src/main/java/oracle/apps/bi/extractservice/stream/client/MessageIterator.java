/*
 * Abstract Iterator over stream messages that fetches batches through a cursor held by the
 * subclass. nextMessages sends one GetMessages request, replaces the current batch, advances the
 * cursor and counts calls so that requests are spaced to at most five per second. Subclasses such
 * as CursorByPartition set currCursor before calling nextMessages and read currMessages through
 * currMessageIndex.
 */
package oracle.apps.bi.extractservice.stream.client;

import com.oracle.bmc.streaming.StreamClient;
import com.oracle.bmc.streaming.model.Message;
import com.oracle.bmc.streaming.model.Stream;
import com.oracle.bmc.streaming.requests.GetMessagesRequest;
import com.oracle.bmc.streaming.responses.GetMessagesResponse;

import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class MessageIterator implements Iterator<Message> {
    protected final StreamClient streamClient;
    protected final Stream stream;
    protected final int partitions;
    protected final int messageBatchLimit;
    /**
     * 5242880 bytes is 5 * 1024 * 1024, or 5 MiB; here it is only reported in the statistics log.
     */
    protected final int messageBatchLimitMemMaxInBytes = 5242880;
    /**
     * The initializer is replaced in the constructor, so requests use messageBatchLimit; nothing
     * shown changes it afterward.
     */
    protected int calcMessageBatchLimit = 10000;
    protected String currCursor;
    protected List<Message> currMessages;
    protected int currMessageIndex;
    // Tracking calls to producer as part of getMessages call for throttling
    protected boolean isGetMessagesInitialCall = true;
    protected long getMessagesFirstCallTime;
    protected int getMessagesCallCount;
    protected int getMessagesTotalCallCount;
    protected int messagesTotalCount;
    protected long messagesTotalBytes;

    public MessageIterator(final StreamClient streamClient,
                           final Stream stream, final int messageBatchLimit) {
        this.streamClient = streamClient;
        this.stream = stream;
        // The partition count is read once, so partitions added to the stream later are not
        // visited.
        this.partitions = stream.getPartitions();
        this.messageBatchLimit = messageBatchLimit;
        calcMessageBatchLimit = messageBatchLimit;
    }

    @Override
    public boolean hasNext() {
        return hasMoreMessage();
    }

    protected boolean hasMoreMessage() {
        if (currMessages != null) {
            // True while the current batch has unread entries; a null batch means none has been
            // fetched yet.
            return (currMessages.size() > currMessageIndex);
        }
        return false;
    }

    protected void nextMessages() {
        // Throttle calls to the producer when there's lot of activity:
        // at most 5 getMessages calls per second

        checkThrottleGetMessages();

        // The limit caps the number of messages per request, not their total bytes.
        final GetMessagesRequest getRequest =
                GetMessagesRequest.builder()
                        .streamId(stream.getId())
                        .cursor(currCursor)
                        .limit(calcMessageBatchLimit)
                        .build();

        final GetMessagesResponse getResponse =
                streamClient.getMessages(getRequest);

        // Traverse response and set items and cursor
        currMessages = getResponse.getItems();
        // The next cursor continues after this batch, so each call reads forward from where the
        // last one stopped.
        currCursor = getResponse.getOpcNextCursor();
        currMessageIndex = 0;

        // Tracking for throttling
        getMessagesCallCount++;
        getMessagesTotalCallCount++;
        messagesTotalCount += currMessages.size();

        checkCalculateMessageBatchLimit();
        if (currMessages != null) {
            log.info("Number of messages fetched {}", currMessages.size());
        }
    }

    /**
     * Counts calls in windows of five. For example, if the first call of a window is at time 0 and
     * the sixth call comes at 300 ms, it sleeps 700 ms, resets the count and opens a new window.
     * If a second has already passed, the computed wait is zero or less and there is no sleep.
     */
    protected void checkThrottleGetMessages() {
        if (getMessagesCallCount == 5) {
            // Throttle producer client
            try {
                long waitTimeInMillis =
                        1000 - (System.currentTimeMillis() - getMessagesFirstCallTime);
                if (waitTimeInMillis > 0) {
                    log.info("MessageIterator- Sleeping for {} milliseconds to avoid throttle", waitTimeInMillis);
                    Thread.sleep(waitTimeInMillis);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller sees the cancellation; the count is
                // reset below even though the sleep was cut short.
                log.error("MessageIterator- checkThrottleGetMessages  sleep thread interrupted");
                Thread.currentThread().interrupt();
            }
            getMessagesCallCount = 0;
        }
        // Initialize call count and call time for throttling
        if (getMessagesCallCount == 0) {
            getMessagesFirstCallTime = System.currentTimeMillis();
            log.info("MessageIterator- checkThrottleGetMessages,getMessagesFirstCallTime {}",
                    getMessagesFirstCallTime);
        }
    }

    /**
     * Only the first non-empty batch is measured; the flag clears only then, so empty batches
     * leave the measurement pending. The average uses integer division: batches of 100, 100 and
     * 101 bytes give 301 / 3 = 100.
     */
    protected void checkCalculateMessageBatchLimit() {
        if (isGetMessagesInitialCall
                && currMessages != null && currMessages.size() > 0) {
            // Log message size statistics of the first fetched batch

            int messageBytes = 0;
            int messageCount = currMessages.size();

            for (Message message : currMessages) {
                messageBytes += message.getValue().length;
            }

            int avgMessageBytes = messageBytes / messageCount;
            final String msgFormat = "StreamName=%s, CalculateMessageBatchLimit"
                    + " MsgBatchLimitCalc=%d, MsgCount=%d, MsgBytesCount=%d"
                    + ", MsgBytesAvg=%d, MsgBatchLimitMemoryMaxInBytes=%d";

            if (stream != null) {
                log.info(String.format(msgFormat, stream.getName(), calcMessageBatchLimit, messageCount,
                        messageBytes, avgMessageBytes, messageBatchLimitMemMaxInBytes));
            }
            isGetMessagesInitialCall = false;
        }
    }
}
