/*
 * Delivers the outcome of an asynchronous confirmSpecialAccount handler to the client through the
 * nonblocking server's frame buffer. One callback serves one request, identified by its sequence
 * id. onComplete replies with the ResLong inside confirmSpecialAccount_result, and onError replies
 * with an EXCEPTION message instead.
 */
package com.ralvalor.genaccount.client.start;

import com.ralvalor.thrift.datatype.ResLong;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.server.AbstractNonblockingServer;

class ConfirmSpecialAccountCallback implements AsyncMethodCallback<ResLong> {
      private final AsyncProcessFunction function;
      private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
      /**
       * Echoed back in every response this callback sends, so the reply lines up with the request
       * that caused it.
       */
      private final int seqid;

      final GenAccountService.AsyncProcessor.confirmSpecialAccount owner;

      ConfirmSpecialAccountCallback(GenAccountService.AsyncProcessor.confirmSpecialAccount owner, AsyncProcessFunction function, AbstractNonblockingServer.AsyncFrameBuffer frameBuffer, int seqid) {
         this.owner = owner;
         this.function = function;
        this.frameBuffer = frameBuffer;
        this.seqid = seqid;
      }

      public void onComplete(ResLong o) {
         GenAccountService.confirmSpecialAccount_result result = new GenAccountService.confirmSpecialAccount_result();
        result.success = o;

        try {
          function.sendResponse(frameBuffer, result, TMessageType.REPLY,  seqid);
          // Returning on success skips the close, which is kept for the case where the write
          // threw.
          return;
        } catch (Exception e) {
          GenAccountService.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", e);
        }
        frameBuffer.close();
      }

      public void onError(Exception e) {
        byte msgType = TMessageType.EXCEPTION;
        // Any handler exception becomes an INTERNAL_ERROR TApplicationException that carries only
        // the original message.
        TSerializable msg = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());

        try {
          function.sendResponse(frameBuffer, msg, msgType,  seqid);
          return;
        } catch (Exception ex) {
          GenAccountService.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
        }
        // Only reached when writing the error response also failed.
        frameBuffer.close();
      }
    }
