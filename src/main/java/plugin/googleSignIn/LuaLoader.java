/*
 * Exposes Google Sign-In on Android to a Corona Lua app as a library of Lua functions. init adds
 * settings to a shared static options builder. signIn and silentSignIn build a GoogleSignInClient
 * from that builder or from their own arguments. The other functions sign out, revoke access, read
 * the cached account, request extra scopes or refresh tokens. Each function takes an optional Lua
 * listener, keeps it as a registry reference, and reports asynchronously: a CoronaRuntimeTask is
 * sent through a dispatcher, and that task builds a "googleSignIn" event table on the runtime's
 * Lua state and dispatches it. signOut and disconnect act only after signIn or silentSignIn has
 * stored a client in mGoogleApiClient.
 */
package plugin.googleSignIn;

import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;


public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Request code returned by registerActivityResultHandler in signIn and passed to
	 * startActivityForResult, so the activity routes the sign-in result to the matching
	 * SignInResultHandler.
	 */
	public static int RC_SIGN_IN = 0;
	/**
	 * Only the constructor and onExiting write this, and both write -1, the value meaning "no
	 * listener reference".
	 */
	private int fListener ;
	/**
	 * Listener reference used by SignInResultHandler. It is static because that handler is a
	 * static nested class with no access to an instance. signIn overwrites it on each call that
	 * matches one of its argument forms.
	 */
	private static int signLis ;
	/**
	 * Overwritten on every requestScope call with the code just registered for that call's
	 * handler.
	 */
	public static int RC_REQUEST_SCOPE = 0;
	/**
	 * Created by signIn on the calling Lua state, so SignInResultHandler's tasks run on that
	 * runtime when the activity result arrives later.
	 */
	private static CoronaRuntimeTaskDispatcher signInDispatch;
	/**
	 * Assigned by signOut, requestScope and getCurrentUser. Only signOut's listeners send tasks
	 * through it.
	 */
	private static CoronaRuntimeTaskDispatcher signOutDispatch;
	private static LuaState signInL;
	/**
	 * Null until signIn or silentSignIn assigns it on the UI thread. Each of those calls replaces
	 * the previous client.
	 */
	private GoogleSignInClient mGoogleApiClient;
	/**
	 * Shared builder that init adds settings to in place. signIn and silentSignIn use it when
	 * called with only a listener, so settings from every init call build up on it.
	 */
	private static GoogleSignInOptions.Builder signOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
	

	/**
	 * Every Lua function except getCurrentUser calls this first. When it is false, the function
	 * prints a warning and returns 0 results, and no event reaches the listener.
	 */
	public boolean isGooglePlayServicesAvailable() {
	  //returns 0 if google api is available
	  return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CoronaEnvironment.getApplicationContext()) == 0;
 	}
	/**
	 * Used both as the event name and as the name isListener accepts when it checks a listener
	 * argument.
	 */
	private static final String EVENT_NAME = "googleSignIn";
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		fListener = -1;
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Corona calls this when the plugin is required, with the library name at stack index 1.
	 * register builds a table of the functions under that name and leaves it on the stack, so
	 * returning 1 hands that table back to require.
	 */
	@Override
	public int invoke(LuaState L) {
		//first call init   then call signIn or silentSignIn
		//to log out call signOut()
		//then to log in again, you must call signIn() or silentSignIn
		NamedJavaFunction[] functions = {
			new init(),
			new signIn(),
			new silentSignIn(),
			new signOut(),
			new disconnect(),
			new getCurrentUser(),
			new requestScope(),
			new getFreshToken(),

		};
		// Register this plugin into Lua with the following plugin name.
		String libName = L.toString( 1 );
		L.register(libName, functions);
		return 1;
	}

	// Corona Runtime event listener methods

	@Override
	public void onLoaded(CoronaRuntime runtime) {}

	@Override
	public void onStarted(CoronaRuntime runtime) {}

	@Override
	public void onSuspended(CoronaRuntime runtime) {}

	@Override
	public void onResumed(CoronaRuntime runtime) {}

	// Called just before the Corona runtime terminates.
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(
			runtime.getLuaState(), fListener);
		// Marks the reference as released so later code sees no listener.
		fListener = -1;
	}
	

	/**
	 * Lua function getFreshToken(listener). It only forwards to silentSignIn with the same stack.
	 */
	private class getFreshToken implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getFreshToken";
        }
        @Override
        public int invoke(final LuaState L) {
            // The check also runs inside silentSignIn. It is repeated here so the call stops
            // before a new silentSignIn object is made.
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            // silentSignIn's listener form signs in again with init's options, which refreshes the
            // id token, and sends the account's tokens to the listener, or an error event.
            return new silentSignIn().invoke(L);
        }
    }


	/**
	 * Lua function requestScope(listener, {scopes = {...}}). It opens Google's permission screen
	 * for the cached account and reports the outcome through a RequestScopes handler bound to this
	 * call's listener.
	 */
	private class requestScope implements NamedJavaFunction {
        @Override
        public String getName() {
            return "requestScope";
        }
        @Override
        public int invoke(final LuaState L) {
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            // Stays -1 when argument 1 is not a listener. Every event below is dispatched with
            // this value either way.
            int myListener = -1;

			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
			}

			final int myListener2 = myListener;
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);
            // Built here on the calling thread with the current Lua state, so tasks sent later
            // from the activity-result callback run on this runtime.
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
            // Reads the "scopes" field of the argument table, argument 2 after the listener, into
            // a new stack top.
            L.getField(2, "scopes");
            // One Scope for each entry of the scopes array, all passed to requestPermissions below.
            final Scope[] ss = new Scope[L.isTable(-1) ? L.length(-1) : 0];
            // rawGet pushes element i over the table. After toString reads it, pop leaves the
            // table back at -1 for the next index. For example, scopes = {"a", "b"} fills ss[0]
            // and ss[1].
            if(L.isTable(-1)){
            	for(int i = 1; i <= L.length(-1); i++){
            		L.rawGet(-1, i);
            		ss[i - 1] = new Scope(L.toString(-1));
            		L.pop(1);
            	}
            	
			}
			// Removes the scopes value that getField pushed, whether it was a table or nil, so the
			// stack is left as the caller passed it.
			L.pop(1);
            // Local handler class, so each instance captures this call's dispatcher and listener
            // reference.
            class RequestScopes implements CoronaActivity.OnActivityResultHandler {
				public RequestScopes(){
				}
				@Override
				public void onHandleActivityResult( CoronaActivity activity, final int requestCode, final int resultCode, final Intent data ) {
					// Unregisters before handling, so this instance handles at most one result.
					activity.unregisterActivityResultHandler(this);
					// RESULT_OK posts a success event, RESULT_CANCELED a "canceled" error, and any
					// other code a generic failure.
					if(resultCode == Activity.RESULT_OK){
						myDis.send(new CoronaRuntimeTask() {

						    @Override
						    public void executeUsing(CoronaRuntime coronaRuntime) {
						    	LuaState L = coronaRuntime.getLuaState();

						    	// The account is read again after the grant, so the scopes table
						    	// below includes the scopes just approved.
						    	GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity());

						    	CoronaLua.newEvent(L, EVENT_NAME);
								L.pushBoolean(false);
							    L.setField( -2, "isError" );
								L.pushString("scope request successful");
								L.setField(-2, "status");
								L.pushString(account.getEmail());
								L.setField(-2, "email");

								L.pushString(account.getId());
								L.setField(-2, "userId");

								L.pushString(account.getIdToken());
								L.setField(-2, "idToken");

								// Stays the empty string if getToken throws. getToken blocks, and
								// it runs here inside the runtime task.
								String accessToken = "";
								android.accounts.Account mAccount = new android.accounts.Account(account.getEmail(), "com.google");
								try {
									accessToken = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), mAccount, "oauth2:profile");
								} catch (IOException e) {
									e.printStackTrace();
								} catch (GoogleAuthException e) {
									e.printStackTrace();
								}
								L.pushString(accessToken);
								L.setField(-2, "accessToken");

								// photoUrl is set only when the account has a photo. The other
								// strings are pushed even if they are null.
								if(account.getPhotoUrl() != null){
									L.pushString(account.getPhotoUrl().toString());
									L.setField(-2, "photoUrl");
								}

								L.pushString(account.getDisplayName());
								L.setField(-2, "displayName");

								L.pushString(account.getGivenName());
								L.setField(-2, "givenName");

								L.pushString(account.getFamilyName());
								L.setField(-2, "familyName");

								L.pushString(account.getServerAuthCode());
								L.setField(-2, "serverAuthCode");

								// Array-style table: each granted scope's string goes to indexes 1
								// to n in the set's iteration order.
								L.newTable(account.getGrantedScopes().size(), 0);
								int scopesIndex = L.getTop();
								int I = 1;
								for (Scope s : account.getGrantedScopes()) {
						            L.pushString(s.toString());
						            L.rawSet(scopesIndex, I++);
						        }
								L.setField(-2, "scopes");

								try {
									// Runs the listener with the event table on top of the stack.
									// Exceptions from the Lua side are printed and do not reach
									// the activity.
									CoronaLua.dispatchEvent(L, myListener2, 1);
								} catch(Exception e) {
									e.printStackTrace();
								}

						    }
					   	});
					}else if(resultCode == Activity.RESULT_CANCELED){
						// In the canceled event, error and status carry the same text.
						myDis.send(new CoronaRuntimeTask() {

						    @Override
						    public void executeUsing(CoronaRuntime coronaRuntime) {
						    	LuaState L = coronaRuntime.getLuaState();

						    	
						        CoronaLua.newEvent(L, EVENT_NAME);
						        L.pushString("scope request canceled");
							    L.setField( -2, "error" );
							    L.pushString("scope request canceled");
									L.setField( -2, "status" );
								L.pushBoolean(true);
									L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent(L, myListener2, 1);
								} catch(Exception e) {
									e.printStackTrace();
								}

						    }
					   	});
					}else{
						// Any result code other than OK or CANCELED ends up here, and the code
						// itself is not reported.
						myDis.send(new CoronaRuntimeTask() {

						    @Override
						    public void executeUsing(CoronaRuntime coronaRuntime) {
						    	LuaState L = coronaRuntime.getLuaState();

						    	
						        CoronaLua.newEvent(L, EVENT_NAME);
						        L.pushString("request scope failed");
							    L.setField( -2, "error" );
							    L.pushString("error");
									L.setField( -2, "status" );
								L.pushBoolean(true);
									L.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent(L, myListener2, 1);
								} catch(Exception e) {
									e.printStackTrace();
								}

						    }
					   	});
					}
				}
			}
            // Each call registers a new handler, so results from two requests made close together
            // go to their own listeners.
            RequestScopes requestHandler = new RequestScopes();
            // A new request code is registered on every call, so each scope request gets its own
            // handler instance, which unregisters itself when its result comes.
            RC_REQUEST_SCOPE = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(requestHandler);

            // Asks for the collected scopes for the last signed-in account. If "scopes" was
            // missing or not a table, ss is empty.
            GoogleSignIn.requestPermissions(
			        CoronaEnvironment.getCoronaActivity(),
			        RC_REQUEST_SCOPE,
			        GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity()),
			        ss); 

            // No values are returned to Lua. The result arrives only as a listener event.
            return 0;
        }
    }

	/**
	 * Lua function getCurrentUser(listener). It reads the cached account without a Play Services
	 * check or a sign-in request and reports it in one event.
	 */
	private class getCurrentUser implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getCurrentUser";
        }
        @Override
        public int invoke(final LuaState L) {
            int myListener = -1;

			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
			}

			final int myListener2 = myListener;
            // Replaces the shared signOut dispatcher with one for this Lua state. The events here
            // go through myDis.
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
			// Read on the calling thread. This account object is then captured by the task below.
			final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getCoronaActivity());
            // A cached account produces a full profile event. null produces an error event with
            // status "account data not found".
            if (acct != null) {
            	myDis.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				    	CoronaLua.newEvent(L, EVENT_NAME);
				        L.pushString("account data found");
				        L.setField(-2, "status");

				        L.pushBoolean(false);
				        L.setField(-2, "isError");

						L.pushString(acct.getEmail());
						L.setField(-2, "email");

						L.pushString(acct.getId());
						L.setField(-2, "userId");

						L.pushString(acct.getIdToken());
						L.setField(-2, "idToken");

						// Falls back to an empty string if the token request throws. The failure
						// shows only in the printed stack trace.
						String accessToken = "";
						android.accounts.Account mAccount = new android.accounts.Account(acct.getEmail(), "com.google");
						try {
							accessToken = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), mAccount, "oauth2:profile");
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GoogleAuthException e) {
							e.printStackTrace();
						}
						L.pushString(accessToken);
						L.setField(-2, "accessToken");

						if(acct.getPhotoUrl() != null){
							L.pushString(acct.getPhotoUrl().toString());
							L.setField(-2, "photoUrl");
						}

						L.pushString(acct.getDisplayName());
						L.setField(-2, "displayName");

						L.pushString(acct.getGivenName());
						L.setField(-2, "givenName");

						L.pushString(acct.getFamilyName());
						L.setField(-2, "familyName");

						// Unlike the other callbacks, serverAuthCode is always present here, and
						// it is an empty string when the account has none.
						L.pushString((acct.getServerAuthCode() != null) ? acct.getServerAuthCode() : "");
						L.setField(-2, "serverAuthCode");

						// Granted scopes become an array table at indexes 1 to n, stored as
						// "scopes".
						L.newTable(acct.getGrantedScopes().size(), 0);
						int scopesIndex = L.getTop();
						int I = 1;
						for (Scope s : acct.getGrantedScopes()) {
				            L.pushString(s.toString());
				            
				            L.rawSet(scopesIndex, I++);
				        }
						
						L.setField(-2, "scopes");

						try {
							CoronaLua.dispatchEvent(L, myListener2, 1);
						} catch(Exception e) {
							e.printStackTrace();
						}

				    }
			   	});
            }else{
            	// No cached account: the listener gets isError true, error "not signed in" and
            	// status "account data not found".
            	myDis.send(new CoronaRuntimeTask() {

					    @Override
					    public void executeUsing(CoronaRuntime coronaRuntime) {
					    	LuaState L = coronaRuntime.getLuaState();

					    	
					        CoronaLua.newEvent(L, EVENT_NAME);
					        L.pushBoolean(true);
					        L.setField(-2, "isError");

					        L.pushString("not signed in");
							L.setField(-2, "error");

							L.pushString("account data not found");
							L.setField(-2, "status");
							try {
								CoronaLua.dispatchEvent(L, myListener2, 1);
							} catch(Exception e) {
								e.printStackTrace();
							}

					    }
			   	});
            }
            // Nothing is returned to Lua. Both branches report through the dispatched task.
            return 0;
        }
    }

	/**
	 * Lua function disconnect(listener). It revokes the app's access for the signed-in account
	 * through the client kept by signIn or silentSignIn.
	 */
	private class disconnect implements NamedJavaFunction {
        @Override
        public String getName() {
            return "disconnect";
        }
        @Override
        public int invoke(final LuaState L) {
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            int myListener = -1;
            if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
			}
			final int myListener2 = myListener;
            final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
			// Like signOut, disconnect is attempted only when an account is cached and a client was
			// made by signIn or silentSignIn. Otherwise the else branch reports "could not connect".
			boolean hasSignedInAccount = (GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getApplicationContext()) != null);
			if (hasSignedInAccount && mGoogleApiClient != null) {
				// Runs revokeAccess on the UI thread. Its listeners then send their events back to
				// the runtime through myDis.
				final Runnable runnable = new Runnable() {
				    @Override  
				    public void run() { 
		            	
		            	mGoogleApiClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
						            @Override
						            public void onComplete(final Task<Void> task) {
										// onComplete fires on both success and failure, so it
										// branches on whether the task holds an exception.
										final Boolean isError = task.getException() != null;
										if (isError) {
								            myDis.send(new CoronaRuntimeTask() {

										    @Override
										    public void executeUsing(CoronaRuntime coronaRuntime) {
										    	LuaState L = coronaRuntime.getLuaState();

										    	
										        CoronaLua.newEvent(L, EVENT_NAME);
										        L.pushBoolean(isError);
										        L.setField( -2, "isError" );
										        // Only reached when getException is non-null, which
										        // is what isError recorded.
										        L.pushString(task.getException().getLocalizedMessage());
												L.setField( -2, "error" );
												L.pushString("error");
													L.setField( -2, "status" );
												try {
										        	CoronaLua.dispatchEvent(L, myListener2, 1);
										        } catch(Exception e) {
										        	e.printStackTrace();
										        }

										    }
									   	});
										} else {
											// A successful revoke reports isError false with
											// status "disconnected".
											myDis.send(new CoronaRuntimeTask() {

								    @Override
								    public void executeUsing(CoronaRuntime coronaRuntime) {
								    	LuaState L = coronaRuntime.getLuaState();

								    	
								        CoronaLua.newEvent(L, EVENT_NAME);
								        L.pushBoolean(isError);
								        L.setField( -2, "isError" );
								        L.pushString("disconnected");
										L.setField( -2, "status" );
										try {
								        	CoronaLua.dispatchEvent(L, myListener2, 1);
								        } catch(Exception e) {
								        	e.printStackTrace();
								        }
								    }
							   	});
								}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
					    
					    // A failed task runs both this failure listener and the onComplete error
					    // branch, so the listener receives two error events for one failure.
					    @Override
					    public void onFailure(final Exception e) {
					        myDis.send(new CoronaRuntimeTask() {

					    @Override
					    public void executeUsing(CoronaRuntime coronaRuntime) {
					    	LuaState L = coronaRuntime.getLuaState();

					    	
					        CoronaLua.newEvent(L, EVENT_NAME);
					        L.pushBoolean(true);
					        L.setField( -2, "isError" );
					        L.pushString(e.getLocalizedMessage());
							L.setField( -2, "error" );
							L.pushString("error");
								L.setField( -2, "status" );
							try {
					        	CoronaLua.dispatchEvent(L, myListener2, 1);
					        } catch(Exception err) {
					        	err.printStackTrace();
					        }


					    }
				   	});
					    }
            		});
					}
				};
				// The method returns right away. The events arrive later, when revokeAccess
				// completes.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(runnable);

			} else {
				// This event is built and dispatched right away on the calling Lua state, with no
				// dispatcher.
				CoronaLua.newEvent(L, EVENT_NAME);
		        L.pushString("could not connect");
				L.setField( -2, "error" );
				L.pushBoolean(true);
				L.setField( -2, "isError" );
				L.pushString("error");
				L.setField( -2, "status" );
				try {
		        	CoronaLua.dispatchEvent(L, myListener, 1);
		        } catch(Exception e) {
                e.printStackTrace();
            }
			}
            return 0;
        }
    }

    /**
     * Lua function signOut(listener). It signs the client out and reports through the static
     * signOutDispatch.
     */
    private class signOut implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signOut";
        }
        @Override
        public int invoke(final LuaState L) {
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            int myListener = -1;
            if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
			}
			final int myListener2 = myListener;
            // The signOut callbacks read this static field when they fire, not a local copy.
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

			boolean hasSignedInAccount = (GoogleSignIn.getLastSignedInAccount(CoronaEnvironment.getApplicationContext()) != null);
			// Needs a cached account and a client from signIn or silentSignIn. Unlike disconnect,
			// signOut is started on the calling thread, not posted to the UI thread.
			if (hasSignedInAccount && mGoogleApiClient != null) {
				mGoogleApiClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
				    @Override
				    public void onComplete(Task<Void> task) {
				    	signOutDispatch.send(new CoronaRuntimeTask() {

						    @Override
						    public void executeUsing(CoronaRuntime coronaRuntime) {
						    	LuaState L = coronaRuntime.getLuaState();

						    	
						        CoronaLua.newEvent(L, EVENT_NAME);
						        L.pushBoolean(false);
								L.setField( -2, "isError" );
						        L.pushString("signed out");
								L.setField( -2, "status" );
								try {
						        	CoronaLua.dispatchEvent(L, myListener2, 1);
						        } catch(Exception e) {
		                            e.printStackTrace();
		                        }
						    }
					   	});
				    }
				})
				.addOnFailureListener(new OnFailureListener() {
				    
				    @Override
				    public void onFailure(final Exception e) {
				        signOutDispatch.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				    	
				        CoronaLua.newEvent(L, EVENT_NAME);
				        L.pushString(e.getLocalizedMessage());
					    L.setField( -2, "error" );
					    L.pushBoolean(true);
					    L.setField( -2, "isError" );
					    L.pushString("error");
							L.setField( -2, "status" );
						try {
				        	CoronaLua.dispatchEvent(L, myListener2, 1);
				        } catch(Exception err) {
                            err.printStackTrace();
                        }


				    }
			   	});
				    }
				});
			} else {
				// With no cached account or no client, the error event is dispatched right away on
				// the calling Lua state.
				CoronaLua.newEvent(L, EVENT_NAME);
		        L.pushString("could not connect");
				L.setField( -2, "error" );
				L.pushBoolean(true);
				L.setField( -2, "isError" );
				L.pushString("error");
				L.setField( -2, "status" );
				try {
		        	CoronaLua.dispatchEvent(L, myListener, 1);
		        } catch(Exception e) {
                e.printStackTrace();
            }
			}

            return 0;
        }
    }

    

	/**
	 * Lua function silentSignIn. It takes either (clientId, hostedDomain, scopes, listener) or
	 * (listener) alone, and tries to sign in without showing UI.
	 */
	private class silentSignIn implements NamedJavaFunction {
        @Override
        public String getName() {
            return "silentSignIn";
        }
        @Override
        public int invoke(final LuaState L) {
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            // A fresh builder per call. The positional form adds its settings here, while the
            // listener-only form swaps in the shared init builder.
            GoogleSignInOptions.Builder signOpt = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			signOpt.requestEmail();

            int myListener = -1;
            // Positional form: the same client ID is used for both the ID token and the server
            // auth code.
            if (L.isString(1)) {
            	String myClientID = L.toString(1);
	           
	            signOpt.requestId();
				signOpt.requestIdToken(myClientID);
				signOpt.requestServerAuthCode(myClientID);
	           
	           

	            // Argument 2 is optional and applied only when it is a string.
	            if(L.isString(2)){
	            		signOpt.setHostedDomain(L.toString(2));
	            }

	            // Each element of the argument 3 array is added as one scope. Non-table values are
	            // ignored.
	            if(L.isTable(3)){
	            	for(int i = 1; i <= L.length(3); i++){
	            		L.rawGet(3, i);
	            		signOpt.requestScopes(new Scope(L.toString(-1)));
	            		L.pop(1);
	            	}
	            	
				}

            	// In the positional form the listener is argument 4. If it is absent, events go to
            	// reference -1.
            	if (CoronaLua.isListener(L, 4, EVENT_NAME)) {
					myListener = CoronaLua.newRef(L, 4);
				}
            }else if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
				// Listener-only form: the options come from init, so init must have run for client
				// IDs or scopes to apply.
				signOpt = signOptions;
			}
			
			final int myListener2 = myListener;
			// Copied into a final variable so the runnable, which runs later on the UI thread, can
			// capture it.
			final GoogleSignInOptions.Builder signOpt2 = signOpt;
			final Runnable runnable = new Runnable() {
			    @Override  
			    public void run() { 
	            	// The built client is kept in the instance field, where signOut and disconnect
	            	// look for it.
	            	mGoogleApiClient = GoogleSignIn.getClient(CoronaEnvironment.getCoronaActivity(), signOpt2.build());
	            	// Built with the L captured from the calling Lua function, so tasks sent from
	            	// the Task callbacks go back to that runtime.
	            	final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
	            	
					Task<GoogleSignInAccount> task = mGoogleApiClient.silentSignIn();

		            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
						            @Override
						            public void onComplete(final Task<GoogleSignInAccount> task) {
										// onComplete fires on both outcomes. The exception decides
										// between the error event and the account event.
										final Boolean isError = task.getException() != null;
										if (isError) {
								            myDis.send(new CoronaRuntimeTask() {

										    @Override
										    public void executeUsing(CoronaRuntime coronaRuntime) {
										    	LuaState L = coronaRuntime.getLuaState();

										    	
										        CoronaLua.newEvent(L, EVENT_NAME);
										        L.pushBoolean(isError);
										        L.setField( -2, "isError" );
										        L.pushString(task.getException().getMessage());
												L.setField( -2, "error" );
												L.pushString("error");
													L.setField( -2, "status" );
												try {
										        	CoronaLua.dispatchEvent(L, myListener2, 1);
										        } catch(Exception e) {
                                                    e.printStackTrace();
                                                }

										    }
									   	});
										} else {
											// Safe to read because this branch runs only when the
											// task has no exception.
											final GoogleSignInAccount acct = task.getResult();
											myDis.send(new CoronaRuntimeTask() {

								    @Override
								    public void executeUsing(CoronaRuntime coronaRuntime) {
								    	LuaState L = coronaRuntime.getLuaState();

								        CoronaLua.newEvent(L, EVENT_NAME);
								        L.pushBoolean(isError);
								        L.setField( -2, "isError" );

								        L.pushString(acct.getEmail());
										L.setField(-2, "email");

										L.pushString(acct.getId());
										L.setField(-2, "userId");

										L.pushString("signed in");
										L.setField(-2, "status");

										// Optional fields are left out of the event when null, so
										// Lua sees them as nil.
										if(acct.getIdToken() != null){
											L.pushString(acct.getIdToken());
											L.setField(-2, "idToken");
										}

										String accessToken = "";
										android.accounts.Account mAccount = new android.accounts.Account(acct.getEmail(), "com.google");
										try {
											accessToken = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), mAccount, "oauth2:profile");
										} catch (IOException e) {
											e.printStackTrace();
										} catch (GoogleAuthException e) {
											e.printStackTrace();
										}
										L.pushString(accessToken);
										L.setField(-2, "accessToken");

										if(acct.getPhotoUrl() != null){
											L.pushString(acct.getPhotoUrl().toString());
											L.setField(-2, "photoUrl");
										}
										
										if(acct.getDisplayName() != null){
											L.pushString(acct.getDisplayName());
											L.setField(-2, "displayName");
										}

										if(acct.getGivenName() != null){
											L.pushString(acct.getGivenName());
											L.setField(-2, "givenName");
										}

										if(acct.getFamilyName() != null){
											L.pushString(acct.getFamilyName());
											L.setField(-2, "familyName");
										}

										if(acct.getServerAuthCode() != null){
											L.pushString(acct.getServerAuthCode());
											L.setField(-2, "serverAuthCode");
										}

										// Granted scopes become an array table at indexes 1 to n.
										L.newTable(acct.getGrantedScopes().size(), 0);
										int scopesIndex = L.getTop();
										int I = 1;
										for (Scope s : acct.getGrantedScopes()) {
								            L.pushString(s.toString());
								            L.rawSet(scopesIndex, I++);
								        }
										L.setField(-2, "scopes");
										try {
										    CoronaLua.dispatchEvent(L, myListener2, 1);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }

								    }
							   	});
								}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
					    
					    // Fires in addition to onComplete's error branch when the task fails, so a
					    // failure produces two error events.
					    @Override
					    public void onFailure(final Exception e) {
					        myDis.send(new CoronaRuntimeTask() {

					    @Override
					    public void executeUsing(CoronaRuntime coronaRuntime) {
					    	LuaState L = coronaRuntime.getLuaState();

					        CoronaLua.newEvent(L, EVENT_NAME);
					        L.pushBoolean(true);
					        L.setField( -2, "isError" );
					        L.pushString(e.getLocalizedMessage());
							L.setField( -2, "error" );
							L.pushString("error");
							L.setField( -2, "status" );
							try {
					        	CoronaLua.dispatchEvent(L, myListener2, 1);
					        } catch(Exception er) {
                                er.printStackTrace();
                            }


					    }
				   	});
					    }
					});

				}
			};
			// All client work happens on the UI thread. The Lua call returns before any event is
			// sent.
			CoronaEnvironment.getCoronaActivity().runOnUiThread(runnable);

            return 0;
        }
    }
    /**
     * Lua function signIn. It starts the interactive Google sign-in activity and accepts three
     * argument forms; its result is handled by SignInResultHandler.
     */
    private class signIn implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signIn";
        }
        @Override
        public int invoke(final LuaState L) {
            if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }
            GoogleSignInOptions.Builder signOpt = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			signOpt.requestEmail();

            int myListener = -1;
            // Positional form (clientId, hostedDomain, scopes, listener), read the same way as in
            // silentSignIn.
            if (L.isString(1)) {
            	String myClientID = L.toString(1);
	           
	            signOpt.requestId();
				signOpt.requestIdToken(myClientID);
				signOpt.requestServerAuthCode(myClientID);
	            
	            if(L.isTable(3)){
	            	for(int i = 1; i <= L.length(3); i++){
	            		L.rawGet(3, i);
	            		signOpt.requestScopes(new Scope(L.toString(-1)));
	            		L.pop(1);
	            	}
	            	
				}

	            if(L.isString(2)){
	            		signOpt.setHostedDomain(L.toString(2));
	            }

            	if (CoronaLua.isListener(L, 4, EVENT_NAME)) {
					myListener = CoronaLua.newRef(L, 4);
				}
				// Stored statically because the result is delivered to a static handler with no
				// link to this call.
				signInDispatch = new CoronaRuntimeTaskDispatcher(L);
				signLis = myListener;
            }else if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
				signInDispatch = new CoronaRuntimeTaskDispatcher(L);
				signLis = myListener;
				signOpt = signOptions;
			}else if(L.isTable(1)){
				// Each getField pushes one value, and the pop after each block removes it, so
				// index 1 stays the options table.
				L.getField(1, "clientID");
				if(L.isString(-1)){
           			signOpt.requestId();
					signOpt.requestIdToken(L.toString(-1));
				}
				L.pop(1);

				// Scopes are applied only when "scopes" is a table. The pop after the branch
				// removes what getField pushed.
				L.getField(1, "scopes");
				if(L.isTable(-1)){
	            	for(int i = 1; i <= L.length(-1); i++){
	            		L.rawGet(-1, i);
	            		signOpt.requestScopes(new Scope(L.toString(-1)));
	            		L.pop(1);
	            	}
	            	
				}
				L.pop(1);

				L.getField(1, "hostedDomain");
				if(L.isString(-1)){
           			signOpt.setHostedDomain(L.toString(-1));
				}
				L.pop(1);

				// In this form the server auth code uses serverClientID alone and does not fall
				// back to clientID.
				L.getField(1, "serverClientID");
				if(L.isString(-1)){
           			signOpt.requestServerAuthCode(L.toString(-1));
				}
				L.pop(1);

				// The listener is read from the table and its reference taken before the pop, so
				// the reference outlives the stack slot.
				L.getField(1, "listener");
				if (CoronaLua.isListener(L, -1, EVENT_NAME)) {
					myListener = CoronaLua.newRef(L, -1);
				}
				L.pop(1);
				signInDispatch = new CoronaRuntimeTaskDispatcher(L);
				signLis = myListener;
			}
			// If no argument form matched, the default builder with only email is used, and
			// signInDispatch and signLis keep whatever a previous call left in them.
			final GoogleSignInOptions.Builder signOpt2 = signOpt;
			final Runnable runnable = new Runnable() {
			    @Override  
			    public void run() { 
	            	// Building the client, registering the handler and launching the intent all
	            	// happen on the UI thread, in that order. The handler must be registered
	            	// before startActivityForResult so the result code can reach it.
	            	mGoogleApiClient = GoogleSignIn.getClient(CoronaEnvironment.getCoronaActivity(), signOpt2.build());
	            	SignInResultHandler signInHandler = new SignInResultHandler();
					// A new handler and request code for each sign-in, so the result goes only to
					// the handler registered here.
					RC_SIGN_IN = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(signInHandler);
					Intent signInIntent = mGoogleApiClient.getSignInIntent();
					CoronaEnvironment.getCoronaActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
				}
			};
			CoronaEnvironment.getCoronaActivity().runOnUiThread(runnable);

            return 0;
        }
    }
	
	/**
	 * Lua function init({android = {...}}). It only adds settings to the shared signOptions
	 * builder, which signIn and silentSignIn use in their listener-only forms.
	 */
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(final LuaState L) {
			if(!isGooglePlayServicesAvailable()){
            	System.out.println("Warning: This Device does not support Google Play Services, Google Sign In will not be available");
            	return 0;
            }

			// Email and ID are requested on every init call, whatever the argument.
			signOptions.requestEmail();
			signOptions.requestId();
			boolean serverAuthCodeRequested = false; // set once serverClientId has been requested

			if(L.isTable(1)){

				// Pushes the android subtable. Each read below addresses it through getTop, so
				// every value read from it is popped before the next read.
				L.getField(1, "android");

				// serverClientId takes priority for the server auth code. serverAuthCodeRequested
				// stops clientId from requesting it a second time.
				L.getField(L.getTop(), "serverClientId");
				if(L.isString(L.getTop())){
					signOptions.requestServerAuthCode(L.toString(L.getTop()));
					serverAuthCodeRequested = true;
				}
				L.pop(1);

				// clientId always sets the ID token, and it sets the server auth code only when
				// serverClientId was absent. For example, {clientId = "x"} alone uses "x" for
				// both.
				L.getField(L.getTop(), "clientId");
				if(L.isString(L.getTop())){
					signOptions.requestIdToken(L.toString(L.getTop()));
					if(!serverAuthCodeRequested)
						signOptions.requestServerAuthCode(L.toString(L.getTop()));
				}
				L.pop(1);

				// Each array element of scopes is added as a Scope. scopeIndex keeps the table's
				// position fixed while elements are pushed and popped above it.
				L.getField(L.getTop(), "scopes");
				if(L.isTable(L.getTop())){
					int scopeIndex = L.getTop();
	            	for(int i = 1; i <= L.length(scopeIndex); i++){
	            		L.rawGet(scopeIndex, i);
	            		signOptions.requestScopes(new Scope(L.toString(-1)));
	            		L.pop(1);
	            	}
	            	
				} 
				L.pop(1);

				// hostedDomain is applied only when it is a string.
				L.getField(L.getTop(), "hostedDomain");
				if(L.isString(L.getTop())){
					signOptions.setHostedDomain(L.toString(L.getTop()));
				}
				L.pop(1);

				// Pops the android subtable, so the stack is back to the caller's arguments.
				L.pop(1);
				
			}
			
			// init returns nothing and sends no event. Its effect is only on signOptions.
			return 0;
		}
	}

	/**
	 * Activity-result handler for signIn. It reads the result from the intent and sends one event
	 * through the static signInDispatch to the listener in signLis.
	 */
	public static class SignInResultHandler implements CoronaActivity.OnActivityResultHandler {
		@Override
		public void onHandleActivityResult(CoronaActivity activity, final int requestCode, final int resultCode, final Intent data) {
			// Unregisters first, so this handler runs once for the result it was registered for.
			activity.unregisterActivityResultHandler(this);
			// A null intent produces no event at all, so the listener is not called.
			if (data != null) {
				final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				// Success is checked before the result code, so a successful result is reported
				// even when resultCode is not RESULT_OK.
				if (result != null && result.isSuccess()) {
	               signInDispatch.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				        CoronaLua.newEvent(L, EVENT_NAME);
				        // data holds the intent's extras bundle turned into a string.
				        L.pushString(data.getExtras().toString());
				        L.setField(-2, "data");
				        L.pushString("signed in");
				        L.setField(-2, "status");
				        L.pushBoolean(false);
				        L.setField(-2, "isError");

				        final android.accounts.Account mAccount = new android.accounts.Account(result.getSignInAccount().getEmail(), "com.google");
				        String accessToken = "";
				        try {
							// Blocking token request run inside the runtime task. accessToken
							// stays the empty string on IOException or GoogleAuthException.
							accessToken = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), mAccount, "oauth2:profile");
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GoogleAuthException e) {
							e.printStackTrace();
						}
						L.pushString(accessToken);
						L.setField(-2, "accessToken");

						L.pushString(result.getSignInAccount().getEmail());
						L.setField(-2, "email");

						L.pushString(result.getSignInAccount().getId());
						L.setField(-2, "userId");

						// Fields that can be null are added only when present, so missing values
						// read as nil in Lua.
						if(result.getSignInAccount().getIdToken() != null){
							L.pushString(result.getSignInAccount().getIdToken());
							L.setField(-2, "idToken");
						}

						if(result.getSignInAccount().getPhotoUrl() != null){
							L.pushString(result.getSignInAccount().getPhotoUrl().toString());
							L.setField(-2, "photoUrl");
						}
						
						if(result.getSignInAccount().getDisplayName() != null){
							L.pushString(result.getSignInAccount().getDisplayName());
							L.setField(-2, "displayName");
						}

						if(result.getSignInAccount().getGivenName() != null){
							L.pushString(result.getSignInAccount().getGivenName());
							L.setField(-2, "givenName");
						}

						if(result.getSignInAccount().getFamilyName() != null){
							L.pushString(result.getSignInAccount().getFamilyName());
							L.setField(-2, "familyName");
						}

						if(result.getSignInAccount().getServerAuthCode() != null){
							L.pushString(result.getSignInAccount().getServerAuthCode());
							L.setField(-2, "serverAuthCode");
						}

						// Granted scopes become an array table at indexes 1 to n.
						L.newTable(result.getSignInAccount().getGrantedScopes().size(), 0);
						int scopesIndex = L.getTop();
						int I = 1;
						for (Scope s : result.getSignInAccount().getGrantedScopes()) {
				            L.pushString(s.toString());
				            L.rawSet(scopesIndex, I++);
				        }
						L.setField(-2, "scopes");


						try {
				        	CoronaLua.dispatchEvent(L, signLis, 1);
				        } catch(Exception e) {
                            e.printStackTrace();
                        }

				    }
			   	});

				} else if (resultCode == Activity.RESULT_CANCELED) {
					// A cancel is reported with isError false and status "cancelled", so Lua has
					// to tell it apart from success by status.
					signInDispatch.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				    	
				        CoronaLua.newEvent(L, EVENT_NAME);
				        L.pushBoolean(false);
				        L.setField( -2, "isError" );
				        L.pushString("cancelled");
				        L.setField(-2, "status");
				        L.pushString(data.getExtras().toString());
						L.setField(-2, "data");
						try {
				        	CoronaLua.dispatchEvent(L, signLis, 1);
				        } catch(Exception e) {
                            e.printStackTrace();
                        }
				    }
			   	});
				}else if(result.getStatus() != null && result.getStatus().getStatusMessage() != null){
					// Failures whose status carries a message report the whole status string as
					// error and the intent URI as data.
					signInDispatch.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				    	
				        CoronaLua.newEvent(L, EVENT_NAME);
				        L.pushBoolean(true);
				        L.setField( -2, "isError" );
				        
						L.pushString("error");
						L.setField( -2, "status" );
				        L.pushString(result.getStatus().toString());
					    L.setField( -2, "error" );
				        L.pushString(data.toUri(0));
						L.setField(-2, "data");
						try {
				        	CoronaLua.dispatchEvent(L, signLis, 1);
				        } catch(Exception e) {
                            e.printStackTrace();
                        }

				    }
			   	});
				}else {
					// Any other failure reports the result code as the error string. For example,
					// resultCode -1, which is RESULT_OK, with an unsuccessful result gives error
					// "-1".
					signInDispatch.send(new CoronaRuntimeTask() {

				    @Override
				    public void executeUsing(CoronaRuntime coronaRuntime) {
				    	LuaState L = coronaRuntime.getLuaState();

				    	
				        CoronaLua.newEvent(L, EVENT_NAME);
				        L.pushBoolean(true);
				        L.setField( -2, "isError" );
				        L.pushString(resultCode + "");
						L.setField( -2, "error" );
						L.pushString(data.getExtras().toString());
						L.setField(-2, "data");
						try {
				        	CoronaLua.dispatchEvent(L, signLis, 1);
				        } catch(Exception e) {
                            e.printStackTrace();
                        }

				    }
			   	});
				}
			} 
			
		}
	}
	

}
