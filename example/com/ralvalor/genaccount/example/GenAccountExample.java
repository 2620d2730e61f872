/*
 * Runs the client calls in order against a server given on the command line. It builds a
 * GenAccountClient from the host and port arguments and stops if init fails. It then echoes, takes
 * a normal account and confirms it with status 2, and claims the special account named by the
 * third argument and confirms it with status 3. After each confirm it checks that account's
 * status. It asks for the same special account once more before shutting the client down, and each
 * call gets its own log index from lid().
 */
package com.ralvalor.genaccount.example;

import com.ralvalor.genaccount.client.start.GenAccountClient;

/**
 * Usage: GenAccountExample host port specialAccount
 */
public class GenAccountExample {

    public static void main(String[] args) {
        String caller = "GenAccountExample";
        int accountType = 1;
        long special = Long.parseLong(args[2]);
        GenAccountClient client = new GenAccountClient(args[0], Integer.parseInt(args[1]));
        if (!client.init()) {
            System.out.println("init failed");
            return;
        }
        System.out.println("echo: " + client.echo(lid(), caller, "hello"));

        long normal = client.getNormalAccount(lid(), caller, accountType, 1, 0);
        System.out.println("getNormalAccount: " + normal);
        System.out.println("confirmNormalAccount: "
                + client.confirmNormalAccount(lid(), caller, accountType, 2, normal));
        System.out.println("checkAccountStatus(" + normal + "): "
                + client.checkAccountStatus(lid(), caller, accountType, normal));

        System.out.println("getSpecialAccount(" + special + "): "
                + client.getSpecialAccount(lid(), caller, accountType, 1, special));
        System.out.println("confirmSpecialAccount: "
                + client.confirmSpecialAccount(lid(), caller, accountType, 3, special));
        System.out.println("checkAccountStatus(" + special + "): "
                + client.checkAccountStatus(lid(), caller, accountType, special));
        // Repeats the request for a special account that has already been handed out and
        // confirmed, so the output shows how such a request is answered.
        System.out.println("getSpecialAccount(" + special + ") again: "
                + client.getSpecialAccount(lid(), caller, accountType, 1, special));
        client.shutDown();
    }

    private static long lid() {
        return GenAccountClient.logIndex.getAndDecrement();
    }
}
