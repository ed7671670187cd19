package com.lannorex.day0_client;

import android.content.Intent;
import android.net.Uri;

import text.Strings;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import intrinsics.ConstructorMarker;
import intrinsics.Equality;

public final class AuthLinkPlugin implements MethodChannel.MethodCallHandler {
   public static final String CHANNEL = "day0/auth_links";
   private String pendingCode;
   private MethodChannel.Result waiter;
   public static final AuthLinkPlugin.Companion Companion = new AuthLinkPlugin.Companion(null);

   public final void handleIntent(Intent intent) {
      if (intent != null) {
         Uri data = intent.getData();
         if (data != null && Equality.areEqual(data.getScheme(), "day0") && Equality.areEqual(data.getHost(), "auth")) {
            String code = data.getQueryParameter("code");
            if (code != null) {
               String nonBlankCode = Strings.isBlank(code) ? null : code;
               if (nonBlankCode != null) {
                  MethodChannel.Result result = this.waiter;
                  if (result != null) {
                     this.waiter = null;
                     result.success(nonBlankCode);
                  } else {
                     // A newer code replaces any pending one that waitForCode has not yet taken.
                     this.pendingCode = nonBlankCode;
                  }
               }
            }
         }
      }

   }

   public final void register(BinaryMessenger messenger) {
      new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (Equality.areEqual(call.method, "waitForCode")) {
         String pending = this.pendingCode;
         if (pending != null) {
            this.pendingCode = null;
            result.success(pending);
         } else if (this.waiter != null) {
            // Only one waiter is allowed; a second call while the first is parked fails with
            // already_waiting and leaves the first in place.
            result.error("already_waiting", null, null);
         } else {
            this.waiter = result;
         }
      } else {
         result.notImplemented();
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }
   }
}
