/*
 * Iterates stream messages partition by partition, reading each partition from fromDate and
 * stopping it once a fetched batch reaches toDate. The constructor positions the iterator on the
 * first partition that has messages, and next hands out the current batch, refills it in the same
 * partition or moves on to the next. Cursors, batches and throttling counters live in the
 * MessageIterator base and are changed by both classes.
 */
package oracle.apps.bi.extractservice.stream.client;

import com.oracle.bmc.streaming.StreamClient;
import com.oracle.bmc.streaming.model.CreateCursorDetails;
import com.oracle.bmc.streaming.model.Message;
import com.oracle.bmc.streaming.model.Stream;
import com.oracle.bmc.streaming.requests.CreateCursorRequest;
import com.oracle.bmc.streaming.responses.CreateCursorResponse;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CursorByPartition extends MessageIterator {
    private final Date fromDate;
    private final Date toDate;
    /**
     * Starts at -1 so the first increment in nextPartitionMessages selects partition 0.
     */
    private int currPartition = -1;

    public CursorByPartition(final StreamClient streamClient,
                             final Stream stream,
                             final Date fromDate,
                             final Date toDate,
                             final int messageBatchLimit) {
        super(streamClient, stream, messageBatchLimit);
        this.fromDate = fromDate;
        this.toDate = toDate;
        // Runs cursor and fetch calls during construction, so hasNext is accurate right after the
        // object is built.
        nextPartitionMessages();
    }

    @Override
    public Message next() {
        // When no message is left, next returns null instead of throwing NoSuchElementException.
        Message message = null;

        // Start - iterate a cursor and get messages; move to
        // next partition when current cursor has no more messages
        if (hasMoreMessage()) {
            message = currMessages.get(currMessageIndex++);
            // Counts payload bytes of every message handed out, accumulated in the base class.
            messagesTotalBytes += message.getValue().length;
        }

        // Proceed to next message in current partition
        // if toDate is not provided or
        // is later than last message's timestamp
        if (!hasMoreMessage()) {
            boolean proceedToNextMessages = false;
            int lastMessageIndex = currMessages.size() - 1;
            // Another batch is fetched only if toDate is later than the last message's timestamp.
            // For example, toDate 10:00 with a last message at 09:59 fetches again, while a last
            // message at 10:00 or later ends the partition. Messages within a batch are not
            // filtered by toDate.
            if (lastMessageIndex >= 0
                && currMessages.get(lastMessageIndex) != null
                && currMessages.get(lastMessageIndex).getTimestamp() != null
                && !currMessages.isEmpty()
                && toDate != null
                && toDate.after(currMessages.get(lastMessageIndex).getTimestamp())) {
                proceedToNextMessages = true;
            }

            // With no toDate, fetching continues until a batch comes back empty.
            if (toDate == null || proceedToNextMessages) {
                nextMessages();
            }
        }

        // Proceed to next partition messages
        if (!hasMoreMessage()) {
            // Reached when the partition ended by date or returned an empty batch.
            nextPartitionMessages();
        }

        return message;
    }

    /**
     * When every partition is used up, the loop exits with no batch left to read, so hasNext turns
     * false. A partition whose cursor works but returns no messages is passed over like a failed
     * one.
     */
    private void nextPartitionMessages() {
        for (; ; ) {
            // Try getting a cursor for currPartition
            // from next partitions until cursor is available
            currPartition++;
            if (currPartition >= partitions) {
                // End reached - No more messages
                break;
            }
            boolean validPartitionCursor = nextPartitionCursor();
            if (validPartitionCursor) {

                log.info("CursorByPartition-Invoking nextMessages for Partition {}", currPartition);
                nextMessages();
                if (hasMoreMessage()) {
                    // Cursor is available and returned messages
                    break;
                }
            } else {
                // Clears the batch so hasMoreMessage stays false while the next partition is
                // tried.
                resetMessageStream();
            }
        }
    }

    private void resetMessageStream() {
        // Prepare for next partition, if available
        currMessages = null;
        currMessageIndex = 0;
    }

    private boolean nextPartitionCursor() {
        // With attempts at 0 the loop below runs once, so a failed cursor is not retried. Raising
        // it adds immediate retries with no delay between them.
        int attempts = 0;

        // Partition ids are sent as decimal strings: "0", "1", and so on.
        String partition = "" + currPartition;
        boolean validPartitionCursor = false;

        for (int i = 0; i < attempts + 1; i++) {
            try {
                final CreateCursorDetails cursorDetails =
                        CreateCursorDetails.builder()
                                .partition(partition)
                                .type(CreateCursorDetails.Type.AtTime)
                                .time(fromDate)
                                .build();

                final CreateCursorRequest createCursorRequest =
                        CreateCursorRequest.builder()
                                .streamId(stream.getId())
                                .createCursorDetails(cursorDetails)
                                .build();

                final CreateCursorResponse cursorResponse =
                        streamClient.createCursor(createCursorRequest);

                currCursor = cursorResponse.getCursor().getValue();
                validPartitionCursor = true;
                log.info("Returning cursor for Partition {}", partition);
                break;

            } catch (Throwable t) {
                // Log the failure; the partition is skipped once attempts are used up
                String msg = String.format("Error in nextPartitionCursor stream=%s, partition=%s, msg=%s",
                        stream.getName(), partition, t.getMessage());
                log.error(msg, t);
                if (i == attempts) {
                    log.error("Not able fetch cursor for partition {}. Proceeding to next partition", partition);
                    break;
                }

            }
        }
        return validPartitionCursor;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }
}
