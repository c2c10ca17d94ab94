/*
 * Talks POP3 for one mail account and does the job chosen by the inherited state in run. State 8
 * only checks whether a new message has arrived. State 1 lists messages and downloads the ones the
 * screen lacks, 2 and 3 retrieve one message for a waiting thread, 4 deletes the keys in
 * pendingDeletes, and 16 logs out. connect reuses a live session when NOOP still succeeds;
 * otherwise it logs in with USER and PASS and starts a 30-second keep-alive timer that disconnect
 * stops. uidMap caches account-qualified UIDs against server message numbers, and each job is
 * bracketed by beginWork and endWork so the timer stays idle while it runs.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class Pop3Fetcher extends MailTask {
   /**
    * Created on each successful login; disconnect cancels it and sets it to null.
    */
   public Timer keepAliveTimer;

   public Pop3Fetcher(MailSettings mailSettings, MailAccount mailAccount) {
      super(mailSettings, mailAccount);
      // The line that ends a POP3 multi-line reply, with the CRLF that readLine keeps.
      this.terminator = ".\r\n";
   }

   /**
    * Any exception counts as a dead session and gives false, and so does a connection that is not
    * marked connected.
    */
   public final boolean ping() {
      try {
         if(!this.connection.connected) {
            return false;
         } else {
            this.connection.sendLine("NOOP");
            String line;
            // Skips what is left of an earlier reply, such as the end of a TOP listing.
            while(!(line = this.connection.readLine()).startsWith("+OK") && !line.startsWith("-ERR")) {
               ;
            }

            return line.startsWith("+OK");
         }
      } catch(Exception e) {
         return false;
      }
   }

   private int getMessageCount() throws MailException {
      this.connection.sendLine("STAT");
      String response;
      // For a reply such as "+OK 3 1200" the text between index 4 and the last space gives 3; a
      // reply that is not +OK gives 0.
      return !(response = this.connection.readLine()).startsWith("+OK")?0:Integer.parseInt(response.substring(4, response.lastIndexOf(' ')).trim());
   }

   private String getUid(int i) throws MailException {
      this.connection.sendLine("UIDL " + i);
      String response;
      // For "+OK 2 abc" the text after the last space, "abc", is returned; an error reply gives an
      // empty string, which callers treat as unknown.
      return (response = this.connection.readLine()).startsWith("+OK")?response.substring(response.lastIndexOf(' ') + 1).trim():"";
   }

   // Finds the server message number for a message, first via the cached number, then by scanning the full UIDL list.
   private String resolveUid(MailMessage mailMessage) throws MailException {
      String entry;
      if((entry = (String)this.uidMap.get(mailMessage.uid)) != null) {
         // The cached number is checked with a single UIDL because a server's message numbering
         // can change between sessions.
         this.connection.sendLine("UIDL " + entry);
         String response;
         if((response = this.connection.readLine()).startsWith("+OK") && (response = this.account.name + "@" + response.substring(response.lastIndexOf(' ') + 1).trim()).equals(mailMessage.uid)) {
            return entry;
         }
      }

      this.connection.sendLine("UIDL");
      // Drops the +OK status line that comes before the listing.
      this.connection.readLine();

      while(!(entry = this.connection.readLine()).startsWith(".")) {
         // A listing line such as "1 abc" yields the key "account@abc" and the number "1"; every
         // line passed on the way refreshes uidMap.
         String key = this.account.name + "@" + entry.substring(entry.indexOf(' ') + 1).trim();
         entry = entry.substring(0, entry.indexOf(' '));
         if(this.uidMap.containsKey(key)) {
            this.uidMap.remove(key);
         }

         this.uidMap.put(key, entry);
         if(key.equals(mailMessage.uid)) {
            // Once the message is found, the rest of the listing is dropped so the next command
            // reads its own reply.
            this.connection.discardInput();
            return entry;
         }
      }

      return "0";
   }

   private boolean connect() throws MailException {
      if(this.ping()) {
         return true;
      } else {
         // Clears up any stale session and its timer before opening a new one.
         this.disconnect();

         try {
            this.screen.log(Strings.get((short)10500) + " " + this.account.name);
            this.connection.open(this.account.host + ":" + this.account.port, this.account.useSsl);
            if(!this.connection.readLine().startsWith("+OK")) {
               this.screen.log(Strings.get((short)10500) + this.account.name + Strings.get((short)102));
               return false;
            } else {
               this.connection.sendLine("USER " + this.account.user);
               if(!this.connection.readLine().startsWith("+OK")) {
                  // The rejected reply is pushed back so the next readLine can put the server's
                  // own text into the log.
                  this.connection.pushBack();
                  this.screen.log("100: " + Strings.get((short)1250) + this.account.user + "/ " + this.connection.readLine());
                  return false;
               } else {
                  this.connection.sendLine("PASS " + this.account.password);
                  if(!this.connection.readLine().startsWith("+OK")) {
                     this.screen.log("100: " + Strings.get((short)1250) + this.account.user);
                     return false;
                  } else {
                     this.screen.log(Strings.get((short)10500) + this.account.name + Strings.get((short)103));
                     this.keepAliveTimer = new Timer();
                     // Fires every 30 s, first after 30 s, and does nothing while a job holds the
                     // task busy; a failed NOOP ends the session.
                     this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                        public final void run() {
                           System.out.println(Pop3Fetcher.this.account.name + ": keeping connection alive...");
                           if(!Pop3Fetcher.this.isBusy()) {
                              Pop3Fetcher.this.beginWork();
                              if(!Pop3Fetcher.this.ping()) {
                                 Pop3Fetcher.this.disconnect();
                              }

                              Pop3Fetcher.this.endWork();
                           }
                        }
                     }, 30000L, 30000L);
                     return true;
                  }
               }
            }
         } catch(MailException e) {
            this.screen.log(Strings.get((short)10500) + this.account.name + Strings.get((short)102));
            throw e;
         } catch(Exception e) {
            this.screen.log(Strings.get((short)10500) + this.account.name + Strings.get((short)102));
            throw new MailException(6, "100: " + e);
         }
      }
   }

   /**
    * Synchronized because the keep-alive timer thread and run can both call it.
    */
   private synchronized void disconnect() {
      if(this.connection.connected) {
         this.screen.log("+" + Strings.get((short)10501) + this.account.name);
         if(this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
         }

         this.keepAliveTimer = null;
         this.abortRequested = false;

         try {
            // QUIT and close failures are only logged, so cleanup always goes on to the end.
            this.connection.sendLine("QUIT");
         } catch(MailException e) {
            this.screen.log("+" + Strings.get((short)10501) + this.account.name + ": " + e.getText());
         }

         try {
            this.connection.close();
         } catch(Exception e) {
            this.screen.log("+" + Strings.get((short)10501) + this.account.name + ": " + e);
         }

         this.screen.log("+" + Strings.get((short)10501) + this.account.name + Strings.get((short)103));
      }
   }

   public final void run() {
      // State 8 runs in the background: every failure is swallowed and nothing is reported.
      if(this.state == 8) {
         this.beginWork();

         try {
            this.connection.resume();
            this.connection.discardInput();
            // A failed login gives a count of 0, so the loop below does not run.
            int count = this.connect()?this.getMessageCount():0;

            // Walks from the newest message down and stops at the first one not known yet.
            for(int number = count; number > 0; --number) {
               String uid;
               if((uid = this.getUid(number)).length() > 0 && !this.screen.hasMessage(this.account.name + "@" + uid)) {
                  if(MailConfig.notifyNewMail) {
                     this.notifyNewMail();
                  }

                  if(MailConfig.alertNewMail) {
                     new MailAlert();
                  }
                  break;
               }
            }
         } catch(MailException e) {
            ;
         } catch(Exception e) {
            ;
         }

         this.endWork();
      } else if(this.state == 16 && this.abortRequested) {
         this.screen.showProgress(Strings.get((short)10501) + this.account.name, 1, 0);
         this.disconnect();
         this.screen.showProgress(Strings.get((short)10501) + this.account.name + Strings.get((short)103), 1, 1);
         this.abortRequested = false;
         refreshStatus();
         this.screen.repaint();
      } else {
         try {
            this.beginWork();
            this.clearError();
            this.screen.log(Strings.get((short)10007) + Strings.get((short)10001));
            this.connection.resume();
            // Drops anything left from an earlier exchange, such as unread DELE replies, so
            // replies line up with the commands sent next.
            this.connection.discardInput();
            String line;
            switch(this.state) {
            case 1:
               long listStart = System.currentTimeMillis();
               if(!this.connect()) {
                  throw new MailException(21);
               }

               if(this.screen.maxMessages != -1) {
                  // A maxMessages of -1 keeps the cached numbers; any other value rebuilds the map
                  // from this listing.
                  this.uidMap.clear();
               }

               int messageCount = this.getMessageCount();
               this.screen.log(Strings.get((short)10151) + this.account.name);
               this.screen.setProgressMax(messageCount);

               int index;
               for(index = 0; index < messageCount; ++index) {
                  // Each write holds two commands, so the server's replies arrive as pairs in
                  // message order; all are sent before any is read.
                  this.connection.sendLine("UIDL " + (index + 1) + "\r\n" + "LIST " + (index + 1));
               }

               Vector messages = new Vector(index);

               // index is only a countdown of pairs here; a message is kept only if both its UIDL
               // and LIST replies are +OK.
               for(; index > 0; --index) {
                  line = this.connection.readLine();
                  String sizeLine = this.connection.readLine();
                  if(line.startsWith("+OK") && sizeLine.startsWith("+OK")) {
                     MailMessage listed = new MailMessage();
                     listed.uid = this.account.name + "@" + line.substring(line.lastIndexOf(' ') + 1).trim();
                     listed.size = Integer.parseInt(sizeLine.substring(sizeLine.lastIndexOf(' ') + 1).trim());
                     messages.addElement(listed);
                  }
               }

               int number = 1;

               // number advances on every pass but position only for new messages: removing a
               // known message shifts the next one into the same position. With [known a, new b],
               // pass one maps a to 1 and removes it, and pass two sends TOP 2 for b with position
               // still 0.
               for(int position = 0; position < messages.size(); ++number) {
                  MailMessage candidate = (MailMessage)messages.elementAt(position);
                  this.uidMap.put(candidate.uid, String.valueOf(number));
                  this.screen.refresh();
                  if(this.screen.hasMessage(candidate.uid)) {
                     messages.removeElementAt(position);
                     this.screen.advanceProgress();
                  } else {
                     if(MailConfig.downloadBodies && !MailConfig.cacheLastMessage) {
                        // TOP with a huge line count fetches the whole message; 0 lines fetches
                        // the headers only.
                        this.connection.sendLine("TOP " + number + " 1000000");
                     } else {
                        this.connection.sendLine("TOP " + number + " 0");
                     }

                     ++position;
                     if(MailConfig.maxFetch != 0 && position >= MailConfig.maxFetch) {
                        // Cuts the list to the number of TOP commands sent, so the reading loop
                        // below expects exactly that many replies; with maxFetch 5 it stops after
                        // the fifth TOP.
                        messages.setSize(MailConfig.maxFetch);
                        break;
                     }
                  }
               }

               for(int position = 0; position < messages.size(); ++position) {
                  MailMessage fetched = (MailMessage)messages.elementAt(position);

                  // Skips any lines before the next status reply so each TOP reply is matched to
                  // its message in order.
                  while(!(line = this.connection.readLine()).startsWith("+OK") && !line.startsWith("-ERR")) {
                     ;
                  }

                  if(line.startsWith("-ERR")) {
                     this.screen.log("*" + this.account.name + ": " + line);
                  } else {
                     this.parseHeaders(fetched);
                     if(MailConfig.downloadBodies && !MailConfig.cacheLastMessage) {
                        this.screen.log(Strings.get((short)10153) + fetched.subject);

                        try {
                           this.readBody(fetched);
                           this.screen.log(Strings.get((short)10153) + fetched.subject + Strings.get((short)103));
                        } catch(MailException e) {
                           this.screen.log(Strings.get((short)10153) + fetched.subject + " " + Strings.get((short)102) + " " + e.getText());
                        }
                     }

                     try {
                        this.screen.store.save(fetched);
                        this.screen.markStored(fetched.uid);
                     } catch(MailException e) {
                        discardMessage(fetched);
                        this.screen.log(Strings.get((short)10003) + fetched.subject + " " + Strings.get((short)102) + " " + e.getText());
                        // With maxMessages -1 a failed save is only logged and the message is
                        // still shown; otherwise the error ends the whole job.
                        if(this.screen.maxMessages != -1) {
                           throw e;
                        }
                     }

                     this.screen.addMessage(fetched);
                     this.screen.updateMessage(fetched);
                     if(fetched.status == 0) {
                        this.screen.addUnread(1);
                     }

                     this.screen.advanceProgress();
                  }
               }

               long listElapsed = System.currentTimeMillis() - listStart;
               // Times over one second are whole seconds: 2500 ms prints "2sec", 800 ms prints
               // "800msec", and exactly 1000 ms prints "1000msec".
               String listDuration = listElapsed > 1000L?listElapsed / 1000L + "sec":listElapsed + "msec";
               this.screen.log("*" + Strings.get((short)10151) + this.account.name + Strings.get((short)104) + listDuration);
               break;
            case 2:
            case 3:
               long retrieveStart = System.currentTimeMillis();
               if(!this.connect()) {
                  // A failed login still wakes the thread waiting on the message and clears it, so
                  // that thread is not left blocked.
                  synchronized(this.message) {
                     this.message.notify();
                     this.message = null;
                  }
                  break;
               }

               this.screen.showProgress(Strings.get((short)(this.state == 2?10153:10155)) + this.message.subject, this.message.size, 0);
               // resolveUid turns the account-qualified UID into the server number RETR needs.
               this.connection.sendLine("RETR " + this.resolveUid(this.message));
               if(this.connection.readLine().startsWith("-ERR")) {
                  throw new MailException(22, "200: " + Strings.get((short)10150));
               }

               this.readBody(this.message);
               this.screen.store.save(this.message);
               if(MailConfig.cacheLastMessage) {
                  this.screen.lastMessage = this.message;
               }

               long retrieveElapsed = System.currentTimeMillis() - retrieveStart;
               String retrieveDuration = retrieveElapsed > 1000L?retrieveElapsed / 1000L + "sec":retrieveElapsed + "msec";
               this.screen.showProgress("*" + Strings.get((short)(this.state == 2?10153:10155)) + this.message.subject + " " + Strings.get((short)104) + retrieveDuration, this.message.size, this.message.size);

               synchronized(this.message) {
                  this.message.notify();
                  this.message = null;
               }
               break;
            case 4:
               if(!this.pendingDeletes.isEmpty() && this.connect()) {
                  int deleteCount = this.pendingDeletes.size();
                  this.screen.log(Strings.get((short)10152) + this.account.name);
                  this.screen.setProgressMax(deleteCount);
                  long deleteStart = System.currentTimeMillis();
                  this.connection.sendLine("UIDL");
                  this.connection.readLine();

                  // Sends DELE for every listed UID found in pendingDeletes; the DELE replies are
                  // not read here, and POP3 servers only apply deletions once QUIT ends the
                  // session, which disconnect sends below.
                  while(!(line = this.connection.readLine()).startsWith(".") && 0 < deleteCount) {
                     String key = this.account.name + "@" + line.substring(line.indexOf(' ') + 1).trim();
                     if(this.pendingDeletes.containsKey(key)) {
                        line = line.substring(0, line.indexOf(' ')).trim();
                        this.connection.sendLine("DELE " + line);
                        this.uidMap.remove(key);
                        this.screen.removeMessage(key);
                        this.screen.advanceProgress();
                     }
                  }

                  this.pendingDeletes.clear();
                  long deleteElapsed = System.currentTimeMillis() - deleteStart;
                  String deleteDuration = deleteElapsed > 1000L?deleteElapsed / 1000L + "sec":deleteElapsed + "msec";
                  this.screen.log("*" + Strings.get((short)10152) + this.account.name + Strings.get((short)104) + deleteDuration);
                  this.disconnect();
               }
               break;
            case 16:
               this.disconnect();
               break;
            default:
               break;
            }
         } catch(MailException e) {
            // A cancel leaves the connection refusing commands, so it is resumed before the error
            // is reported.
            if(e.code == 5) {
               this.connection.resume();
            }

            this.reportError(e.getText() + "/ " + this.account.name);
         } catch(Error e) {
            this.reportError("100: " + e + "/ " + this.account.name);
         } catch(Exception e) {
            this.reportError("100: " + e + "/ " + this.account.name);
         }

         // A failed download or open wakes its waiting caller and releases the message too.
         if(this.message != null) {
            synchronized(this.message) {
               this.message.notify();
               this.message = null;
            }
         }

         this.finish();
         refreshStatus();
         this.endWork();
         synchronized(this.screen) {
            // Under the screen lock, the list is rebuilt only by the last task to finish, once no
            // task is running.
            if(this.screen.pendingRefresh && !hasRunningTasks()) {
               resetTasks();
               this.screen.clearProgress();
               this.screen.pendingRefresh = false;
               this.screen.rebuildList();
               refreshStatus();
            }

            if(this.screen.maxMessages != -1) {
               this.screen.finishSync();
            }
         }

         this.screen.repaint();
      }
   }
}
