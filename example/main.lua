-- An app's use of the plug-in: each step runs when the one before it has answered.
local googleSignIn = require "plugin.googleSignIn"

local function show(event)
	print("[" .. event.name .. "] status: " .. tostring(event.status) .. ", isError: " .. tostring(event.isError))
	for _, field in ipairs({"error", "email", "userId", "idToken", "accessToken", "serverAuthCode"}) do
		if event[field] then
			print("    " .. field .. ": " .. tostring(event[field]))
		end
	end
	if event.scopes then
		print("    scopes: " .. table.concat(event.scopes, " "))
	end
end

googleSignIn.init({
	android = {
		clientId = "123456789-example.apps.googleusercontent.com",
		scopes = {"https://www.googleapis.com/auth/userinfo.profile"},
	},
})

googleSignIn.signIn(function(event)
	show(event)
	googleSignIn.getCurrentUser(function(event)
		show(event)
		googleSignIn.requestScope(function(event)
			show(event)
			googleSignIn.getFreshToken(function(event)
				show(event)
				googleSignIn.signOut(function(event)
					show(event)
					googleSignIn.disconnect(show)
				end)
			end)
		end, {scopes = {"https://www.googleapis.com/auth/drive.readonly"}})
	end)
end)
