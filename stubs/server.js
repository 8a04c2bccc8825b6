// Stand-in for the ride server (not the real one): a Socket.IO 4 server for trying the app here.
// A client's "connected" message {room} joins it to that room; each JSON line typed on standard
// input goes out as an "api_service" message to every connected client (the app checks the room).
const { Server } = require("socket.io");
const readline = require("readline");

const io = new Server(Number(process.env.PORT || 8080));

io.on("connection", (socket) => {
  socket.on("connected", (msg) => {
    socket.join(String(msg.room));
    console.log("joined room " + JSON.stringify(msg.room));
  });
});

readline.createInterface({ input: process.stdin }).on("line", (line) => {
  if (line.trim()) io.emit("api_service", JSON.parse(line));
});
